/*
 * Adds the library's own armor rendering ahead of the vanilla armor feature renderer. At the start
 * of each render call it asks EquipmentLibAPI to draw the item in each of four armor slots,
 * passing the model the renderer gives for that slot and the renderer itself. The injection does
 * not cancel, so the vanilla render body still runs afterwards.
 */
package com.velradex.equipmentlib.client.mixins.armor;

import com.google.common.collect.Lists;
import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.mixins.armor.accessors.ArmorFeatureRendererAccessor;

import java.util.ArrayList;

import lombok.NonNull;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_970.class)
public abstract class ArmorFeatureRendererMixin<T extends class_1309, M extends class_572<T>, A extends class_572<T>>
        extends class_3887<T, A> {

    /**
     * This constructor only satisfies the superclass constructor so the class compiles; the
     * mixin's members are merged into the target class.
     */
    public ArmorFeatureRendererMixin(@Nullable class_3883<T, A> context) {
        super(context);
    }

    @Inject(
            method = "render",
            at = @At("HEAD")
    )
    private void render(
            @NonNull final class_4587 matrixStack,
            @NonNull final class_4597 vertexConsumerProvider,
            final int light,
            @NonNull final T entity,
            final float limbAngle,
            final float limbDistance,
            final float tickDelta,
            final float customAngle,
            final float headYaw,
            final float headPitch,
            @NonNull final CallbackInfo callbackInfo
    ) {
        // A new list is built on each call, and its order sets the order in which the slots are
        // drawn.
        final ArrayList<class_1304> armorSlots = Lists.newArrayList(
                class_1304.field_6169,
                class_1304.field_6174,
                class_1304.field_6172,
                class_1304.field_6166
        );

        armorSlots.forEach(slot -> {
            // The renderer is cast through Object because the compiler treats the mixin class and
            // the target class as unrelated types. At run time this is the target renderer, so
            // both casts hold.
            EquipmentLibAPI.getInstance().renderArmorItem(
                    matrixStack,
                    vertexConsumerProvider,
                    entity,
                    slot,
                    light,
                    tickDelta,
                    ((ArmorFeatureRendererAccessor) this).invokeGetModel(slot),
                    (class_970) (Object) this
            );
        });
    }

}
