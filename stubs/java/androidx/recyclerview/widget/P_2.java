// Stand-in for RecyclerView's orientation helper interface (minified name P_2): the vertical bounds it asks for.
package androidx.recyclerview.widget;

import android.view.View;

public interface P_2 {
    View A(int index);

    int B();

    int E(View view);

    int q();

    int t(View view);
}
