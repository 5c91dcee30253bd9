// Stand-in for GeckoLib 4: utility factory. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    /** A new singleton instance cache for the animatable; no manager is made until one is asked for. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new SingletonAnimatableInstanceCache(animatable);
    }
}
