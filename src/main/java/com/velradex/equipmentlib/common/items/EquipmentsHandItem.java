/*
 * Base class for GeckoLib-driven hand items that keeps the model identifier, an instance cache and
 * a name-keyed map of animation controllers. It hands GeckoLib an EquipmentsItemRenderProvider
 * built from that identifier. GeckoLib's registerControllers call only stores the registrar.
 * registerAnimation then pushes controllers into it, replacing any earlier controller with the
 * same name.
 */
package com.velradex.equipmentlib.common.items;

import com.google.common.collect.Maps;
import com.velradex.equipmentlib.client.renderer.item.providers.EquipmentsItemRenderProvider;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;

import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_2960;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class EquipmentsHandItem extends class_1792 implements GeoItem {

    @Getter @NotNull private final class_2960 identifier;
    @Getter @NotNull private final AnimatableInstanceCache animatableInstanceCache = GeckoLibUtil.createInstanceCache(this);
    @Getter @Nullable private AnimatableManager.ControllerRegistrar controllers;
    @Getter @NotNull private final Map<String, AnimationController<?>> animationsControllers = Maps.newHashMap();
    @Getter @NotNull private final List<String> animationsFreezed = Lists.newArrayList();

    public EquipmentsHandItem(@NonNull class_2960 identifier, @NonNull class_1792.class_1793 settings) {
        super(settings);
        this.identifier = identifier;
    }

    @Override
    public void createGeoRenderer(@NonNull Consumer<GeoRenderProvider> consumer) {
        consumer.accept(this.createRenderProvider());
    }

    @NotNull
    public GeoRenderProvider createRenderProvider() {
        // Each call yields a new provider with its own check and renderer cache.
        return new EquipmentsItemRenderProvider(this.identifier);
    }

    @Override
    public void registerControllers(@NonNull AnimatableManager.ControllerRegistrar controllers) {
        // Controllers already in animationsControllers are not added here, so only those
        // registered afterward reach the registrar.
        this.controllers = controllers;
    }

    /**
     * Needs the registrar from registerControllers beforehand, because both the removal and the
     * add go through controllers.
     */
    public void registerAnimation(@NonNull String name, @NonNull AnimationController<?> animationController)  {
        if (this.animationsControllers.containsKey(name)) {
            // Removal by name drops the old controller from the registrar before the map entry is
            // replaced; for example, a second swing controller takes the first one's place.
            this.controllers.remove(name);
            this.animationsControllers.replace(name, animationController);
        }
        else this.animationsControllers.put(name, animationController);

        this.controllers.add(animationController);
    }

    public abstract <T extends class_1309> void renderItem(@NonNull T entity);
}
