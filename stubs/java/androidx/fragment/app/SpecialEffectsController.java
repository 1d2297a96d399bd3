// Stand-in for AndroidX Fragment's SpecialEffectsController: an Operation on a fragment, and the Effects it runs.
package androidx.fragment.app;

public class SpecialEffectsController {
    public abstract static class Operation {
        public final Fragment fragment;

        public Operation(Fragment fragment) {
            this.fragment = fragment;
        }

        /** Told when one of the operation's effects has finished. */
        public abstract void completeEffect(Effect effect);
    }

    public static class Effect {
    }
}
