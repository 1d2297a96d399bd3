/*
 * An empty Binder subclass that adds nothing to Binder.
 */
package app.tracking;

import android.os.Binder;

public final class LocalBinder extends Binder {
}
