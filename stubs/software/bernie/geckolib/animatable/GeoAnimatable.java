// Stand-in for GeckoLib 4: the animatable contract. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/** Something with animation controllers and a cache of per-instance managers. */
public interface GeoAnimatable {
    /** Called once for every new AnimatableManager, with a registrar that adds to that manager. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
