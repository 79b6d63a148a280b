package com.braviria.rycdkh.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-width dialog at the bottom of the screen hosting the caller's own view. dimAmount null
 * keeps the theme's dimming; 0 leaves the screen behind undimmed.
 */
public class ButtomDialogView extends Dialog {

    public ButtomDialogView(Context context, View contentView, boolean cancelable, boolean canceledOnTouchOutside, Float dimAmount) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        if (dimAmount != null) {
            lp.dimAmount = dimAmount;
        }
        window.setAttributes(lp);
    }
}
