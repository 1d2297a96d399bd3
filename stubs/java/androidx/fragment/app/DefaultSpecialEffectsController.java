// Stand-in for AndroidX Fragment's DefaultSpecialEffectsController: its animation and transition effects.
package androidx.fragment.app;

public class DefaultSpecialEffectsController {
    /** The operation an animation belongs to. */
    public static final class AnimationInfo {
        public final SpecialEffectsController.Operation operation;

        public AnimationInfo(SpecialEffectsController.Operation operation) {
            this.operation = operation;
        }
    }

    public static final class AnimationEffect extends SpecialEffectsController.Effect {
        public final AnimationInfo animationInfo;

        public AnimationEffect(AnimationInfo animationInfo) {
            this.animationInfo = animationInfo;
        }
    }

    public static final class TransitionEffect extends SpecialEffectsController.Effect {
        /** Whether the transition is a pop. */
        public boolean isPop;
    }
}
