/*
 * Launcher step that only forwards to MainActivity and then closes itself.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 启动入口：用首页地址打开 MainActivity
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
        // Without finish, pressing back in MainActivity would return to this blank activity.
        finish();
    }
}
