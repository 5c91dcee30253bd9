package com.velradex.equipmentlib.client.mixins.armor.accessors;

import net.minecraft.class_572;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Читает приватные bone-поля и поле baseModel {@link GeoArmorRenderer}.
 */
@Mixin(GeoArmorRenderer.class)
public interface GeoArmorRendererAccessor {
    /**
     * The daldelin$ prefix keeps these generated getters from clashing with methods of GeckoLib's
     * own class or of other mixins.
     */
    @Accessor("head")
    GeoBone daldelin$head();

    @Accessor("body")
    GeoBone daldelin$body();

    @Accessor("leftArm")
    GeoBone daldelin$leftArm();

    @Accessor("rightArm")
    GeoBone daldelin$rightArm();

    @Accessor("leftLeg")
    GeoBone daldelin$leftLeg();

    @Accessor("rightLeg")
    GeoBone daldelin$rightLeg();

    @Accessor("baseModel")
    class_572<?> daldelin$baseModel();
}
