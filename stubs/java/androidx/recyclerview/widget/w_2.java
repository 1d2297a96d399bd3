// Stand-in for RecyclerView.LayoutParams (minified name w_2): margins plus the item decoration insets.
package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.view.ViewGroup;

public class w_2 extends ViewGroup.MarginLayoutParams {
    public final Rect a = new Rect();

    public w_2(int width, int height) {
        super(width, height);
    }
}
