/*
 * Sets up the splash window: it makes the status bar translucent on API 19 and above, sets the
 * default display cutout mode on API 28 and above, and then writes the attributes back to the
 * window.
 */
package com.braviria.rycdkh;

import android.os.Build;
import android.view.WindowManager;

import com.braviria.rycdkh.base.BaseActivity;

public class SplashActivity extends BaseActivity {

    protected void initStartBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // 使用默认的刘海屏显示模式
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        getWindow().setAttributes(lp);
    }

}
