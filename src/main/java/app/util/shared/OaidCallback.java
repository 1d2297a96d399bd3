/*
 * Binder interface callback that carries an int code and a Bundle of results.
 */
package app.util.shared;

import android.os.Bundle;
import android.os.IInterface;

public interface OaidCallback extends IInterface {
    void onResult(int i, Bundle bundle);
}
