// Stand-in for AndroidX Lifecycle's LiveData.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LiveData {
    public final List<Observer> observers = new ArrayList<>();

    /** The observer stays attached whatever any lifecycle does. */
    public void observeForever(Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }
}
