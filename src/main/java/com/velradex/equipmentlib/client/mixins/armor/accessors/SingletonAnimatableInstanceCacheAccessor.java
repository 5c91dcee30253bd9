/*
 * Reads GeckoLib's private managers map of the singleton instance cache, a Long2ObjectMap of
 * animation managers, so other code can look up or walk the managers the cache holds.
 */
package com.velradex.equipmentlib.client.mixins.armor.accessors;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Доступ к приватному полю {@code managers} у {@link SingletonAnimatableInstanceCache}.
 */
@Mixin(SingletonAnimatableInstanceCache.class)
public interface SingletonAnimatableInstanceCacheAccessor {
    @Accessor("managers")
    Long2ObjectMap<AnimatableManager<?>> daldelin$managers();
}
