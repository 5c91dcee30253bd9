// Stand-in for GeckoLib 4: cache of animation managers. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/** Holds the animatable and hands out one AnimatableManager per id. */
public abstract class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    protected AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    /** The manager kept for this id, created (and its controllers registered) on first request. */
    public abstract AnimatableManager<?> getManagerForId(long uniqueId);
}
