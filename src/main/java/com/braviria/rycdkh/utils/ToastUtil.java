package com.braviria.rycdkh.utils;

import android.widget.Toast;

import com.braviria.rycdkh.App;

public class ToastUtil {

    /** Short toast on the application context; null or empty text shows nothing. */
    public static void showMsg(String msg) {
        if (StringUtils.isEmpty(msg)) return;
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
