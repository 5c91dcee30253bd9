// Stand-in for GeckoLib 4: instance cache of a singleton animatable (items). Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animatable.instance;

import com.velradex.equipmentlib.client.mixins.armor.accessors.SingletonAnimatableInstanceCacheAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Keeps one manager per id in a map. Implements the project's Mixin accessor itself (Mixin is not
 * applied here); daldelin$managers() answers the live map.
 */
public class SingletonAnimatableInstanceCache extends AnimatableInstanceCache
        implements SingletonAnimatableInstanceCacheAccessor {
    private final Long2ObjectMap<AnimatableManager<?>> managers = new Long2ObjectOpenHashMap<>();

    public SingletonAnimatableInstanceCache(GeoAnimatable animatable) {
        super(animatable);
    }

    @Override
    public AnimatableManager<?> getManagerForId(long uniqueId) {
        synchronized (this.managers) {
            AnimatableManager<?> manager = this.managers.get(uniqueId);
            if (manager == null) {
                manager = new AnimatableManager<>(this.animatable);
                this.managers.put(uniqueId, manager);
            }
            return manager;
        }
    }

    @Override
    public Long2ObjectMap<AnimatableManager<?>> daldelin$managers() {
        return this.managers;
    }
}
