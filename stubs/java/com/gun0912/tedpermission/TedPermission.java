// Stand-in for TedPermission, for running the app here: reports the permissions already
// granted and, when some are missing, shows the denied message.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String message) {
        deniedMessage = message;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Only checks the permissions already granted and never asks the user for the missing ones,
     * unlike TedPermission, which requests them before reporting a denial.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (context.checkPermission(p, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        if (deniedMessage != null) {
            if (context instanceof Activity) {
                new AlertDialog.Builder(context)
                        .setMessage(deniedMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            }
        }
        if (listener != null) {
            listener.onPermissionDenied(missing);
        }
    }
}
