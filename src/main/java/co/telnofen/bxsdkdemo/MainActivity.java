/*
 * Shows a web page named by the caller's intent in a Tencent X5 WebView, with a spinner while
 * loading and an error panel on failure. onCreate accepts only http or https URLs, then
 * initWebView configures the settings, installs the chrome and view clients and loads the page.
 * The clients share the net_err flag: onPageStarted clears it, onReceivedError sets it, and
 * onPageFinished reads it to choose between the error panel and the page. After each page
 * finishes, injected javascript: URLs hide or retitle page elements, some image requests get empty
 * responses, and non-web links are handed to other apps.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity{
    private WebView webView;
    private WebSettings webSettings;
    private SpinKitView spin_kit;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;

    /**
     * Read once from the "gotoqq" intent extra; when true, onResume removes the WebView's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    private String title = "";
    private String url = "";
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it describes only the page currently
     * loading.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the url field, which is filled later by onPageStarted.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        // Returning right after finish() skips the view lookups and initWebView, so nothing loads
        // for a null, schemeless or non-web URL.
        if (!isWebUrl(url)) {
            finish();
            return;
        }
        webView=findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The casts assume the WebView's parent is a RelativeLayout; any exception is printed and
        // the margins stay as they are.
        if(gotoqq){
            try{
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams)webView.getLayoutParams()).bottomMargin = 0;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public int dip2px(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 10dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initWebView(final String url_top){
        webChromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss", title);
                MainActivity.this.title = title;
                // A page whose title is "网页无法打开" is treated as a load failure even if
                // onReceivedError never fired.
                if("网页无法打开".equals(title)){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings=webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);//设置不显示默认缩放控件
        //获取焦点
        webView.requestFocus();
        webView.setFocusable(true);
        //支持内容重新布局
        webSettings.setUseWideViewPort(true);
        //支持保存数据
        webSettings.setSavePassword(true);
        //允许地理定位
        webSettings.setGeolocationEnabled(true);
        //支持本地缓存
        webSettings.setDomStorageEnabled(true);
        //设置支持js网页打开
        webSettings.setJavaScriptEnabled(true);
        //支持JavaScript调用window
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.requestFocus();
        webSettings.setAppCacheEnabled(true); //开启H5（APPCache）缓存功能
        webSettings.setUseWideViewPort(true);// 这个很关键
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//设置布局
        webSettings.setSupportMultipleWindows(false); // 新窗口链接在本页打开
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setUseWideViewPort(true); // 关键点
        webView.setDrawingCacheEnabled(true);

        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // 布局变化后，隐藏含“QQ浏览器”文字的视图
                ArrayList<View> outView = new ArrayList<View>();
                // Runs on every layout change of the whole window, and only the first view whose
                // text contains "QQ浏览器" is hidden.
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if(outView.size() > 0){
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                Log.e("ssssssss", url);
                // The "http" prefix already covers "https"; web links are loaded by this WebView
                // itself, and returning true stops its default handling.
                if(url.startsWith("http") || url.startsWith("https")){
                    view.loadUrl(url);
                }else {
                    try {
                        Log.e("ssssssss","clearHistory");
                        // Any other scheme is sent to the system as ACTION_VIEW; if no app handles
                        // it, startActivity throws, the catch prints it, and the start URL is not
                        // reloaded.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        // Reloads the start page, then clears history after 500 ms so Back cannot
                        // return to the page that held the foreign link.
                        view.loadUrl(url_top);

                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        view.clearHistory();
                                    }
                                },
                                500);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("ssssssss", url);
                MainActivity.this.url = url;
                // Each new page shows the spinner, hides the error panel and resets net_err until
                // an error arrives.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // Only records the failure here; onPageFinished also reads net_err to attach the
                // retry handler.
                net_err = true;
            }

            // 屏蔽部分图片资源
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String s = request.getUrl().toString();
                // Matching is by substring anywhere in the URL, and a matching request gets an
                // empty response in place of the real resource.
                if(s.contains("/logo.png")) {
                    return new WebResourceResponse(); //屏蔽掉
                }else if(s.contains("/saler_img/340.jpg")){
                    return new WebResourceResponse(); //屏蔽掉
                }else if(s.contains("/logo-w.png")){
                    return new WebResourceResponse(); //屏蔽掉
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(final WebView view, final String url1) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(view, url1);
                // Each script looks its element up by selector; if the page lacks it, the script
                // fails in the page and that element stays visible.
                view.loadUrl(hideLogoByJs());
                view.loadUrl(hideUserShopByJs());
                view.loadUrl(setFormTitleByJs());
                if(net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry reloads the URL that just finished with an error, not the
                            // start page.
                            view.loadUrl(url1);
                            Log.e("ssssssss", "重新记载网页:" + url1);
                        }
                    });
                }else{
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url_top);
    }

    // 隐藏一些不需要的元素
    public String hideNodeByJs(){
        // Hides the fourth ul inside the first .mui-content element.
        return "javascript:(function() { var lis = document.querySelector('.mui-content').getElementsByTagName('ul')[3];lis.style.display=\"none\";})()";
    }
    // 隐藏元素
    public String hideNodeByJss(){
        // Hides both the wxAndAppShowHtml and fixed_nav_but elements in one script.
        return "javascript:(function() { var lis = document.getElementById('wxAndAppShowHtml');lis.style.display=\"none\";var lis = document.getElementById('fixed_nav_but');lis.style.display=\"none\";})()";
    }
    // 隐藏logo
    public String hideLogoByJs(){
        return "javascript:(function() { var temp = document.querySelector('.logo');temp.style.display=\"none\";})()";
    }
    // 隐藏 .user-shop-s 元素
    public String hideUserShopByJs(){
        return "javascript:(function() { var temp = document.querySelector('.user-shop-s');temp.style.display=\"none\";})()";
    }
    // 修改表单上方的标题文字
    public String setFormTitleByJs(){
        // Sets the text of the first h3 in the first element that has all four classes.
        return "javascript:(function() { var temp = document.querySelector('.list-block.inset.text-center.input-contain').getElementsByTagName('h3')[0];temp.innerText=\"养生食品商城\";})()";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back steps through WebView history first and closes the activity only when none is left;
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack())
                // 返回上一页面
                webView.goBack();
            else
                finish();
        } else {
            // All other keys keep the default activity handling.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    // 替换网页里html里面的字符串
    public String getReplaceAllInnerHTML(String title, String newTitle){
        // title goes into RegExp as a pattern with global and multiline flags, so regex characters
        // in it act as pattern syntax, and every match in the body HTML is replaced by newTitle.
        String js = "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
        Log.e("ssssssssssssssss",js);
        return js;
    }


}
