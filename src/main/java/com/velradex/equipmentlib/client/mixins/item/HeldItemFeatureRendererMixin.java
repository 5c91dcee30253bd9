package com.velradex.equipmentlib.client.mixins.item;

import com.velradex.equipmentlib.api.EquipmentLibAPI;

import lombok.NonNull;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces vanilla's held-item draw inside renderItem, so every hand item goes through
 * EquipmentLibAPI instead.
 */
@Mixin(class_989.class)
public abstract class HeldItemFeatureRendererMixin <T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {

    /**
     * This constructor only satisfies the superclass for compilation. Mixin never runs it; the
     * target's own constructor is used.
     */
    public HeldItemFeatureRendererMixin(@Nullable class_3883<T, M> context) {
        super(context);
    }

    /**
     * The target string must match the mapped descriptor exactly. If another mixin has already
     * redirected this call, the two conflict.
     */
    @Redirect(
            method = "renderItem",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/item/HeldItemRenderer;renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"
            )
    )
    public void renderItem(@NonNull class_759 heldItemRenderer, @NonNull T entity, @NonNull class_1799 stack, @NonNull class_811 renderMode, boolean leftHanded, @NonNull class_4587 matrices, @NonNull class_4597 vertexConsumers, int light) {
        // Lombok's null checks on the @NonNull parameters run before the API call, so a null
        // argument fails here with its parameter name rather than deeper in rendering. The hand
        // comes from leftHanded: true gives class_1268.field_5810 and false gives field_5808. The
        // overlay value is always class_4608.field_21444.
        EquipmentLibAPI.getInstance().renderHandItem(heldItemRenderer, entity, stack, renderMode, leftHanded ? class_1268.field_5810 : class_1268.field_5808, matrices, vertexConsumers, light, class_4608.field_21444);
    }
}
