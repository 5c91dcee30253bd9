/*
 * Exposes four methods of the vanilla renderer class_970 as Mixin invokers, so equipment code can
 * get the armor model for a slot, ask whether that slot uses the inner model, set which model
 * parts are visible for the slot, and render armor with a chosen model.
 */
package com.velradex.equipmentlib.client.mixins.armor.accessors;

import lombok.NonNull;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker access to the vanilla {@code ArmorFeatureRenderer} methods that are
 * needed when drawing armor on vanilla {@link net.minecraft.class_572} models.
 */
@Mixin(class_970.class)
public interface ArmorFeatureRendererAccessor<T extends class_1309, M extends class_572<T>, A extends class_572<T>> {
    @Invoker("getModel")
    M invokeGetModel(@NonNull class_1304 slot);

    @Invoker("usesInnerModel")
    boolean invokeUsesInnerModel(@NonNull class_1304 slot);

    @Invoker("setVisible")
    void invokeSetVisible(@NonNull A model, @NonNull class_1304 slot);

    @Invoker("renderArmor")
    void invokeRenderArmor(@NonNull class_4587 matrices, @NonNull class_4597 vertexConsumers, @NonNull T entity, @NonNull class_1304 slot, int light, @NonNull A model);
}
