// Stand-in for RecyclerView: its LayoutManager (children, paddings and height of the list it lays out) and
// LayoutParams (margins plus the item decoration insets).
package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView {
    public static class LayoutManager {
        public final ViewGroup recyclerView;

        public LayoutManager(ViewGroup recyclerView) {
            this.recyclerView = recyclerView;
        }

        public View getChildAt(int index) {
            return this.recyclerView.getChildAt(index);
        }

        public int getPaddingTop() {
            return this.recyclerView.getPaddingTop();
        }

        public int getPaddingBottom() {
            return this.recyclerView.getPaddingBottom();
        }

        public int getHeight() {
            return this.recyclerView.getHeight();
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public final Rect mDecorInsets = new Rect();

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
