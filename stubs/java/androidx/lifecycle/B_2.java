// Stand-in for AndroidX Lifecycle's LiveData (minified name B_2).
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class B_2 {
    public final List<D_2> observers = new ArrayList<>();

    /** observeForever: the observer stays attached whatever any lifecycle does. */
    public void i(D_2 observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }
}
