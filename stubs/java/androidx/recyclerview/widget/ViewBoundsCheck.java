// Stand-in for RecyclerView's ViewBoundsCheck: its Callback, the bounds of the parent and of a child that it asks for.
package androidx.recyclerview.widget;

import android.view.View;

public class ViewBoundsCheck {
    public interface Callback {
        View getChildAt(int index);

        int getParentStart();

        int getChildEnd(View view);

        int getParentEnd();

        int getChildStart(View view);
    }
}
