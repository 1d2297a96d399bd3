// Stand-in for AndroidX AppCompat's text view (minified name E_2).
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

public class E_2 extends TextView {
    public E_2(Context context) {
        super(context);
    }
}
