package app.tracking;

import android.content.Context;

/** The holder of the one process-wide NativeLocationDatabase. */
public final class NativeLocationDatabaseHolder {
    public NativeLocationDatabase getDatabase(Context context) {
        NativeLocationDatabase database = NativeLocationDatabase.instance;
        if (database == null) {
            synchronized (this) {
                database = NativeLocationDatabase.instance;
                if (database == null) {
                    database = new NativeLocationDatabase(context.getApplicationContext());
                    NativeLocationDatabase.instance = database;
                }
            }
        }
        return database;
    }
}
