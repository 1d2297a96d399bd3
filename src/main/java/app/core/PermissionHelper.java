package app.core;

import android.content.Context;

public abstract class PermissionHelper {
    /** 0 (PackageManager.PERMISSION_GRANTED) when the app holds the permission. */
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
