// Stand-in for AndroidX Fragment's special-effects animation info (minified name d_2).
package androidx.fragment.app;

public class d_2 {
    /** Who is told when an animation has finished. */
    public interface Listener {
        void c(d_2 info);
    }

    /** The effect the animation belongs to. */
    public static final class Effect {
        public final Listener a;

        public Effect(Listener a) {
            this.a = a;
        }
    }

    public final Effect c;

    public d_2(Effect c) {
        this.c = c;
    }
}
