// Stand-in for XXPermissions (com.hjq.permissions): permissions already granted go straight to onGranted; missing
// ones are requested from the platform through PermissionFragment, which reports the answer.
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // This stub judges every permission, special ones included, by checkSelfPermission;
            // XXPermissions checks special permissions such as SYSTEM_ALERT_WINDOW through their
            // own platform calls and asks for them on settings pages.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(granted, true);
        } else if (context instanceof FragmentActivity) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.granted = granted;
            fragment.missing = missing;
            fragment.callback = callback;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitNowAllowingStateLoss();
        } else {
            // Without an activity there is no way to ask.
            if (!granted.isEmpty()) callback.onGranted(granted, false);
            callback.onDenied(missing, false);
        }
    }

    public static boolean isGrantedPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
