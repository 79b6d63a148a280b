/*
 * ClickableSpan for the privacy dialog's text. It always draws in the accent colour without an
 * underline, and when clickable it opens WebViewActivity with a urlType chosen from type.
 */
package com.braviria.rycdkh.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.braviria.rycdkh.R;
import com.braviria.rycdkh.ui.WebViewActivity;

/**
 * Coloured span in the privacy dialog. clickable: 0 opens the privacy policy, 1 the user agreement;
 * otherwise the text is only coloured.
 */
public class StartClickText extends ClickableSpan {
    private Context context;
    private boolean clickable;
    private int type;

    public StartClickText(Context context, boolean clickable, int type) {
        this.context = context;
        this.clickable = clickable;
        this.type = type;
    }

    public StartClickText(Context context, boolean clickable) {
        this(context, clickable, 0);
    }

    @Override
    public void onClick(View widget) {
        // A non-clickable span still receives taps but does nothing.
        if (!clickable) return;
        Intent intent = new Intent(context, WebViewActivity.class);
        // Type 0 maps to urlType 4; any other type maps to 5.
        intent.putExtra("urlType", type == 0 ? 4 : 5);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Overrides the default link colour and underline for clickable and plain spans alike.
        ds.setColor(context.getResources().getColor(R.color.colorAccent));
        ds.setUnderlineText(false);
    }
}
