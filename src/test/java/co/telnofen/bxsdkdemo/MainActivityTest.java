/*
 * Drives MainActivity under Robolectric and checks its launch path, url checks, page callbacks,
 * back key, layout changes and script building. MainActivity uses the SDK WebView, so the helpers
 * unwrap it with getView() to reach the platform WebView that Robolectric shadows.
 * RecordingWebView is registered through @Config and logs every loadUrl, so a test can compare the
 * exact order of injected javascript: urls. Tests do not load real pages. They call the captured
 * WebViewClient and WebChromeClient callbacks by hand, and each sequence of calls stands for one
 * page's lifecycle.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tencent.smtt.sdk.WebView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    // Keeps every url loaded, where ShadowWebView keeps only the last
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Keeps insertion order, so the page load and each injected script can be checked as one
         * ordered list.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating keeps getLastLoadedUrl and the other ShadowWebView records working for
            // the tests that read them.
            super.loadUrl(url);
        }
    }

    /**
     * A valid web address; blocksSomeImages appends image paths to it.
     */
    private static final String PAGE = "http://shop.example/a.html";

    /**
     * Builds the activity without running its lifecycle, so a caller can choose setup() or stop
     * after create() to change views first.
     */
    private static ActivityController<MainActivity> open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    private static MainActivity openPage() {
        return open(new Intent().putExtra("url", PAGE)).setup().get();
    }

    private static android.webkit.WebView web(Activity activity) {
        // The cast holds only if the SDK view is backed by the platform WebView; otherwise it
        // throws ClassCastException.
        return (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
    }

    private static RecordingWebView shadow(Activity activity) {
        // This yields RecordingWebView rather than a plain ShadowWebView because @Config registers
        // it for android.webkit.WebView.
        return Shadow.extract(web(activity));
    }

    private static WebViewClient client(Activity activity) {
        // Returns the client MainActivity installed, so tests can call its callbacks directly.
        return shadowOf(web(activity)).getWebViewClient();
    }

    @Test
    public void launcherOpensHomePage() throws Exception {
        // The launcher is read from the manifest, so the test checks which activity the manifest
        // names for launching; a missing entry gives a null intent and an exception.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(start, launch).setup().get();
        // Takes the intent the launcher started and removes it from the shadow's queue.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Reusing that intent carries its url extra into MainActivity unchanged.
        MainActivity main = open(next).setup().get();
        assertEquals(Contants.url, shadow(main).getLastLoadedUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void finishesWithoutWebUrl() {
        // A missing extra and non-web schemes such as tel and ftp are all expected to close the
        // activity right after setup.
        assertTrue(open(new Intent()).setup().get().isFinishing());
        for (String url : new String[] {"tel:10086", "ftp://shop.example/"}) {
            assertTrue(url, open(new Intent().putExtra("url", url)).setup().get().isFinishing());
        }
    }

    @Test
    public void pageLoadShowsSpinnerThenCleansPage() {
        MainActivity main = openPage();
        View spinner = main.findViewById(R.id.spin_kit);
        View error = main.findViewById(R.id.net_error);
        // Made visible first, so the assertions below show that onPageStarted hides it.
        error.setVisibility(View.VISIBLE);
        client(main).onPageStarted(web(main), PAGE, null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        client(main).onPageFinished(web(main), PAGE);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // Setup loads PAGE, and onPageFinished then injects the three scripts in exactly this
        // order; list equality fails on any reordering.
        assertEquals(List.of(PAGE, main.hideLogoByJs(), main.hideUserShopByJs(), main.setFormTitleByJs()), shadow(main).urls);
    }

    @Test
    public void networkErrorShowsErrorViewThatReloads() {
        MainActivity main = openPage();
        View error = main.findViewById(R.id.net_error);
        String failed = "http://shop.example/b.html";
        client(main).onPageStarted(web(main), failed, null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, passed through the older callback that takes a
        // code, a description and a failing url.
        client(main).onReceivedError(web(main), -2, "offline", failed);
        assertEquals(View.VISIBLE, error.getVisibility());
        client(main).onPageFinished(web(main), failed);
        // Finishing the failed load hides the spinner but leaves the error view shown.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.spin_kit).getVisibility());
        error.performClick();
        // The click reloads the failed url rather than PAGE, so MainActivity must keep the url
        // from onReceivedError.
        assertEquals(failed, shadow(main).getLastLoadedUrl());

        client(main).onPageStarted(web(main), PAGE, null);
        // A normal title hides the error view, while the title for "webpage cannot be opened"
        // shows it again.
        shadowOf(web(main)).getWebChromeClient().onReceivedTitle(web(main), "首页");
        assertEquals(View.GONE, error.getVisibility());
        shadowOf(web(main)).getWebChromeClient().onReceivedTitle(web(main), "网页无法打开");
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void linksLoadInPageOrOpenOutside() {
        MainActivity main = openPage();
        // A true result with the url loaded shows that web links are handled inside the same
        // WebView.
        assertTrue(client(main).shouldOverrideUrlLoading(web(main), "https://shop.example/c.html"));
        assertEquals("https://shop.example/c.html", shadow(main).getLastLoadedUrl());

        assertTrue(client(main).shouldOverrideUrlLoading(web(main), "tel:10086"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:10086"), view.getData());
        // The tel link goes to an ACTION_VIEW intent, and the page stays where it was.
        assertEquals(PAGE, shadow(main).getLastLoadedUrl());
        assertFalse(shadow(main).wasClearHistoryCalled());
        // History is cleared only after a delay; advancing the paused main looper by 500 ms runs
        // that posted clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow(main).wasClearHistoryCalled());
        // new-window links have no window to open in, so they must load in this one
        assertFalse(web(main).getSettings().supportMultipleWindows());
    }

    @Test
    public void blocksSomeImages() {
        MainActivity main = openPage();
        for (String path : new String[] {"/logo.png", "/saler_img/340.jpg", "/logo-w.png"}) {
            android.webkit.WebResourceResponse response = client(main).shouldInterceptRequest(web(main), request(PAGE + path));
            // Blocking means a response with null data, not a null response; a null response here
            // would throw NullPointerException.
            assertNull(path, response.getData());
        }
        // A null result lets the WebView fetch the resource as normal.
        assertNull(client(main).shouldInterceptRequest(web(main), request("http://shop.example/app.js")));
    }

    private static WebResourceRequest request(String url) {
        // WebResourceRequest is an interface, so a proxy answers getUrl with the Uri and every
        // boolean method with false. Returning null for a primitive boolean would throw when it is
        // unboxed.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void backKeyGoesBackThenFinishes() {
        MainActivity main = openPage();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Sets what canGoBack reports, which decides between going back and finishing.
        shadow(main).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow(main).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // Other keys are reported as unhandled and do not close the activity.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(main.isFinishing());
        shadow(main).setCanGoBack(false);
        // With no history, back is still consumed but now finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }

    @Test
    public void gotoqqClearsWebViewMargins() {
        for (boolean gotoqq : new boolean[] {true, false}) {
            ActivityController<MainActivity> controller =
                    open(new Intent().putExtra("url", PAGE).putExtra("gotoqq", gotoqq)).create();
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) controller.get().findViewById(R.id.webview).getLayoutParams();
            // Non-zero seeds make clearing visible; with gotoqq false they must survive unchanged.
            params.topMargin = 10;
            params.bottomMargin = 20;
            controller.start().resume();
            assertEquals(gotoqq ? 0 : 10, params.topMargin);
            assertEquals(gotoqq ? 0 : 20, params.bottomMargin);
        }
    }

    @Test
    public void hidesQqBrowserText() {
        MainActivity main = openPage();
        ViewGroup content = main.findViewById(android.R.id.content);
        TextView qq = new TextView(main);
        qq.setText("使用QQ浏览器打开");
        TextView other = new TextView(main);
        other.setText("首页");
        content.addView(qq);
        content.addView(other);
        // Hiding may happen in work queued on the main looper after views are added, so idle runs
        // that work before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, qq.getVisibility());
        // Only the view with the matching text is hidden; other text views stay visible.
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void buildsReplaceAllScript() {
        // The script replaces every match in document.body.innerHTML, using RegExp flags g and m
        // inside an immediately run function. The activity is built with new and never started, so
        // this method needs no lifecycle state.
        assertEquals("javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = "
                        + "nodeTemp.innerHTML.replace(new RegExp(\"旧\",\"gm\"),\"新\");})()",
                new MainActivity().getReplaceAllInnerHTML("旧", "新"));
    }
}
