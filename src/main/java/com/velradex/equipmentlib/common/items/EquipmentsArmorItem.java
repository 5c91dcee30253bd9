/*
 * Base class for animated armor pieces that ties a class_1738 item to GeckoLib. It holds the
 * identifier that names its model, an instance cache and a name-keyed map of animation
 * controllers. Controllers may be registered before or after GeckoLib calls registerControllers:
 * those stored earlier are added when the registrar arrives, and later ones go straight to it.
 * createGeoRenderer hands GeckoLib an EquipmentsArmorItemRenderProvider built from the same
 * identifier. Subclasses supply renderArmorItem and may override the render settings or set a
 * display stack with its attachment target.
 */
package com.velradex.equipmentlib.common.items;

import com.google.common.collect.Maps;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.renderer.armor.providers.EquipmentsArmorItemRenderProvider;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;

import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6880;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class EquipmentsArmorItem extends class_1738 implements GeoItem {
    @NotNull
    @Getter
    private final class_2960 identifier;

    @Getter
    @NotNull
    private final AnimatableInstanceCache animatableInstanceCache = GeckoLibUtil.createInstanceCache(this);
    @Getter
    @Nullable
    private AnimatableManager.ControllerRegistrar controllers;
    @Getter
    @NotNull
    private final Map<String, AnimationController<?>> animationsControllers = Maps.newHashMap();
    @Getter
    @NotNull
    private final List<String> animationsFreezed = Lists.newArrayList();

    @Nullable
    private class_1799 displayItemStack = null;
    @NotNull
    private AttachmentTarget displayTarget = AttachmentTarget.BODY;

    public EquipmentsArmorItem(@NonNull class_2960 identifier, @NonNull class_6880<class_1741> armorMaterial, @NonNull class_1738.class_8051 type, @NonNull class_1792.class_1793 properties) {
        super(armorMaterial, type, properties);
        this.identifier = identifier;
    }

    public boolean isAnimated() {
        return false;
    }

    public @Nullable class_1799 getDisplayItemStack() { return displayItemStack; }
    public @NotNull AttachmentTarget getDisplayTarget() { return displayTarget; }

    /**
     * Replaces both values together; a null stack is accepted and stored as is.
     */
    public void setDisplayItemStack(@Nullable class_1799 displayItemStack, @NonNull AttachmentTarget displayTarget) {
        this.displayItemStack = displayItemStack;
        this.displayTarget = displayTarget;
    }

    public void setDisplayItemStack(@Nullable class_1799 displayItemStack) {
        this.setDisplayItemStack(displayItemStack, AttachmentTarget.BODY);
    }

    // Декларативные настройки рендера
    public boolean isSkinLayer() { return false; }
    /**
     * Each of these returns a fixed default that subclasses can override.
     */
    public float getSkinDilation() { return 0.5f; }
    public boolean isBendEnabled() { return true; }
    @Nullable
    public String getStartingPoseName() { return null; }

    public void createGeoRenderer(@NonNull Consumer<GeoRenderProvider> consumer) {
        consumer.accept(this.createRenderProvider());
    }

    @Override
    public void registerControllers(@NonNull AnimatableManager.ControllerRegistrar controllers) {
        this.controllers = controllers;

        // Replays controllers registered before GeckoLib supplied the registrar, so none are lost
        // when registerAnimation ran first.
        if (!this.animationsControllers.isEmpty())
            this.animationsControllers.values().forEach(controllers::add);
    }

    @NotNull
    public GeoRenderProvider createRenderProvider() {
        // A new provider is built on each call, and each one has its own cached check and
        // renderer.
        return new EquipmentsArmorItemRenderProvider(this.identifier);
    }

    @NotNull
    public AnimationController<?> registerAnimation(@NonNull String name, @NonNull AnimationController<?> animationController) {
        // For a repeated name, such as registering walk twice, the old controller is removed from
        // the registrar by name and replaced in the map, then the new one is added, so only one
        // walk remains.
        if (this.animationsControllers.containsKey(name)) {
            // null-safe проверка
            if (this.controllers != null) {
                this.controllers.remove(name);
            }
            this.animationsControllers.replace(name, animationController);
        }
        else this.animationsControllers.put(name, animationController);

        // Добавляем контроллер только если controllers инициализирован
        if (this.controllers != null) {
            this.controllers.add(animationController);
        }

        return animationController;
    }

    public abstract <T extends class_1309> void renderArmorItem(@NonNull T entity);
}
