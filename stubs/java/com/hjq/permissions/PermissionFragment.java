// Stand-in for XXPermissions (com.hjq.permissions) PermissionFragment: a headless fragment that asks the platform
// for the missing permissions and splits the answer into onGranted / onDenied. "never" is true when some denied
// permission may not be asked again (shouldShowRequestPermissionRationale is false).
package com.hjq.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {
    List<String> granted;
    List<String> missing;
    OnPermissionCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            // Recreated by the system after the request was lost: nobody to answer.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        requestPermissions(missing.toArray(new String[0]), 1024);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null) return;
        List<String> denied = new ArrayList<>();
        boolean never = false;
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) answered.add(permissions[i]);
        }
        for (String permission : missing) {
            if (answered.contains(permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (!shouldShowRequestPermissionRationale(permission)) never = true;
            }
        }
        OnPermissionCallback answer = callback;
        callback = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (denied.isEmpty()) {
            answer.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) answer.onGranted(granted, false);
        answer.onDenied(denied, never);
    }
}
