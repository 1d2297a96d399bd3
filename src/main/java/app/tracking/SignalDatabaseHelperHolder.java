package app.tracking;

import android.content.Context;

/** The holder of the one process-wide SignalDatabaseHelper. */
public final class SignalDatabaseHelperHolder {
    public SignalDatabaseHelper getHelper(Context context) {
        SignalDatabaseHelper helper = SignalDatabaseHelper.instance;
        if (helper == null) {
            synchronized (this) {
                helper = SignalDatabaseHelper.instance;
                if (helper == null) {
                    helper = new SignalDatabaseHelper(context.getApplicationContext(), SignalDatabaseHelper.DATABASE_NAME, null, 1);
                    SignalDatabaseHelper.instance = helper;
                }
            }
        }
        return helper;
    }
}
