// Stand-in for AndroidX Fragment's Fragment.
package androidx.fragment.app;

import android.app.SharedElementCallback;

public class Fragment {
    /**
     * A public field in this stub; AndroidX Fragment sets it only through
     * setEnterSharedElementCallback.
     */
    public SharedElementCallback enterTransitionCallback;

    public SharedElementCallback getEnterTransitionCallback() {
        return enterTransitionCallback;
    }
}
