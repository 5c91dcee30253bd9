package com.velradex.equipmentlib.client.mixins.armor.accessors;

import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker access to the context model of a vanilla {@code FeatureRenderer}.
 */
@Mixin(class_3887.class)
public interface FeatureRendererAccessor<T extends class_1309, M extends class_583<T>> {
    @Invoker("getContextModel")
    M invokeGetContextModel();
}
