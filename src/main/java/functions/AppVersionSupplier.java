/*
 * Function0 whose invoke reads the version name from the package manager of the database's app
 * context.
 */
package functions;

import app.tracking.NativeLocationDatabase;

import android.content.pm.PackageManager;

import kotlin.jvm.functions.Function0;

/** The app's version name, from the package info of the database's context. */
public final class AppVersionSupplier implements Function0 {
    public final int kind;
    public final NativeLocationDatabase database;

    public AppVersionSupplier(int kind, NativeLocationDatabase database) {
        this.kind = kind;
        this.database = database;
    }

    @Override
    public Object invoke() {
        try {
            // Flags of 0 request no extra package details, and only versionName is read.
            return database.appContext.getPackageManager().getPackageInfo(database.appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives null instead of an exception, so callers must accept a null
            // result.
            return null;
        }
    }
}
