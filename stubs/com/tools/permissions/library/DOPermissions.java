/*
 * Stand-in for the maker's runtime permission helper (com.tools.permissions.library): checks
 * permissions, shows the rationale and asks the system for them, and hands the system's answer to
 * the activity's DOPermissionsCallbacks.
 */
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DOPermissions {

    public interface DOPermissionsCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private static final DOPermissions INSTANCE = new DOPermissions();

    public static DOPermissions getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void getPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public void setRequestPermission(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (!(activity instanceof DOPermissionsCallbacks)) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        DOPermissionsCallbacks callbacks = (DOPermissionsCallbacks) activity;
        if (denied.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        } else {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }
}
