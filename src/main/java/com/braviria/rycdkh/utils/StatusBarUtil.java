package com.braviria.rycdkh.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.braviria.rycdkh.R;

public class StatusBarUtil {

    /**
     * Status bar in the colour of the page's title bar, content kept below it. darkIcons: dark icons on
     * a white bar (light pages) or light ones on the dark bar (dark headers). Works before
     * setContentView and may be called again.
     */
    public static void setImmersiveStatusBar(Activity activity, boolean darkIcons) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Dark icons exist from Android 6; before that the bar stays dark so its icons show.
        boolean lightBar = darkIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        window.setStatusBarColor(activity.getResources().getColor(lightBar ? R.color.white : R.color.darkBg));
        window.getDecorView().setSystemUiVisibility(lightBar
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
