package com.braviria.rycdkh;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's host: runs App and the launcher StartActivity in Robolectric against the server
 * named by server.url, follows the screens the app opens for launch.seconds (default 5), then prints the
 * screen it lands on (and any dialog on it) and saves a screenshot. Not a test: surefire runs it only
 * when named (-Dtest=AppLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppRunner.setLocation(30.2741, 120.1551);
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 5);
        while (System.currentTimeMillis() < end) {
            Activity next = AppRunner.follow(Math.max(end - System.currentTimeMillis(), 1));
            if (next != null) {
                screen = next;
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        Dialog dialog = AppRunner.shownDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
        File shot = AppRunner.screenshot(screen, "launch");
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    private static String texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                out.append(out.length() > 0 ? " | " : "").append(text.length() > 40 ? text.substring(0, 40) + "…" : text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out.toString();
    }
}
