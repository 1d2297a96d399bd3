// Stand-in for RecyclerView's LayoutManager (minified name v_2): children, paddings and height of the list it lays out.
package androidx.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

public class v_2 {
    public final ViewGroup recyclerView;
    public int g;

    public v_2(ViewGroup recyclerView) {
        this.recyclerView = recyclerView;
        this.g = recyclerView.getHeight();
    }

    public View o(int index) {
        return this.recyclerView.getChildAt(index);
    }

    public int u() {
        return this.recyclerView.getPaddingTop();
    }

    public int r() {
        return this.recyclerView.getPaddingBottom();
    }
}
