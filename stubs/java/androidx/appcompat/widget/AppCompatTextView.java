// Stand-in for AndroidX AppCompat's AppCompatTextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * Plain TextView here; AppCompat's version adds tinting and compat text features.
 */
public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context) {
        super(context);
    }
}
