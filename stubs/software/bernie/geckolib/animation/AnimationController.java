// Stand-in for GeckoLib 4: animation controller. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** A named controller. It plays nothing here; it records whether it was stopped. */
public class AnimationController<T extends GeoAnimatable> {
    /** What decides the controller's animation; kept, not run by this stand-in. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        void handle(AnimationController<A> controller);
    }

    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private boolean stopped;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    /** Stops the controller; isStopped() answers true afterwards. */
    public void stop() {
        this.stopped = true;
    }

    public boolean isStopped() {
        return this.stopped;
    }
}
