/*
 * Renders the item held in an entity's hand, replacing it with the EquipmentsHandItem that
 * EquipmentLibAPI has assigned to that UUID and hand. The public method picks main or off hand
 * from the hand value. It either forwards the equipment item's stack to the private overload or
 * hands the original stack straight to heldItemRenderer.method_3233. The overload lets an
 * EquipmentsHandItem run renderItem and stop frozen animation controllers, and then the same
 * method_3233 call draws the stack. Errors are logged rather than thrown.
 */
package com.velradex.equipmentlib.api.renderer;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.common.items.EquipmentsHandItem;

import java.util.List;
import java.util.UUID;

import lombok.NonNull;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилитарный класс для рендеринга предметов в руках.
 */
public final class EquipmentItemRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EquipmentItemRenderer.class);

    /**
     * Рендерит предмет в руке сущности. Если для руки назначен предмет экипировки,
     * рендерится он, иначе — переданный предмет.
     */
    public <T extends class_1309, M extends class_583<T> & class_3881>
    void renderHandItem(
            @NonNull final class_759 heldItemRenderer,
            @NonNull final T entity,
            @NonNull final class_1799 stack,
            @NonNull final class_811 renderMode,
            @NonNull final class_1268 hand,
            @NonNull final class_4587 matrices,
            @NonNull final class_4597 vertexConsumers,
            final int light,
            final int overlay
    ) {
        final @NonNull UUID uuid = entity.method_5667();
        final @NonNull EquipmentLibAPI api = EquipmentLibAPI.getInstance();

        // Получаем предметы основной и второй руки для данного UUID
        final @Nullable EquipmentsHandItem mainHandItem = api.getMainHandItem(uuid);
        // Both lookups run on every call, though only the one for the requested hand is used.
        final @Nullable EquipmentsHandItem offHandItem = api.getOffHandItem(uuid);

        // A hand value that matches neither case renders nothing, neither the equipment nor the
        // passed stack.
        switch (hand) {
            case field_5808 -> {
                if (mainHandItem != null) {
                    // The equipment item's own stack replaces the passed stack, which is ignored
                    // on this path.
                    this.renderHandItem(
                            heldItemRenderer, entity, mainHandItem.method_7854(), renderMode,
                            class_1268.field_5808, matrices, vertexConsumers, light, overlay, uuid
                    );
                } else {
                    // Fallback: рендерим vanilla предмет через оригинальный рендерер
                    heldItemRenderer.method_3233(entity, stack, renderMode, false, matrices, vertexConsumers, light);
                }
            }
            case field_5810 -> {
                if (offHandItem != null) {
                    this.renderHandItem(
                            heldItemRenderer, entity, offHandItem.method_7854(), renderMode,
                            class_1268.field_5810, matrices, vertexConsumers, light, overlay, uuid
                    );
                } else {
                    // The fourth argument marks the off hand: true here, false in the main-hand
                    // fallback.
                    heldItemRenderer.method_3233(entity, stack, renderMode, true, matrices, vertexConsumers, light);
                }
            }
        }
    }

    /**
     * Выполняет непосредственный рендеринг одного предмета, останавливая замороженные анимации.
     */
    private <T extends class_1309, M extends class_583<T> & class_3881>
    void renderHandItem(
            @NonNull final class_759 heldItemRenderer,
            @NonNull final T entity,
            @NonNull final class_1799 itemStack,
            @NonNull final class_811 renderMode,
            @NonNull final class_1268 hand,
            @NonNull final class_4587 matrices,
            @NonNull final class_4597 vertexConsumers,
            final int light,
            final int overlay,
            @NonNull final UUID uuid
    ) {
        try {
            // Only EquipmentsHandItem stacks get renderItem and freezing; any other item goes
            // straight to the delegation below.
            if (itemStack.method_7909() instanceof @NonNull final EquipmentsHandItem equipmentsHandItem) {
                equipmentsHandItem.renderItem(entity);

                // Freeze animations handling
                final @NonNull List<String> freezedAnimations = EquipmentLibAPI.getInstance().getFreezedAnimations(uuid);
                // A null frozen list leaves every controller running; otherwise each controller
                // whose name appears in it is stopped on this call, after renderItem.
                if (freezedAnimations != null) {
                    equipmentsHandItem.getAnimationsControllers().forEach((name, controller) -> {
                        if (freezedAnimations.contains(name)) {
                            controller.stop();
                        }
                    });
                }
            }

            // Делегируем финальный рендеринг рендереру предмета в руке
            heldItemRenderer.method_3233(
                    entity, itemStack, renderMode,
                    hand == class_1268.field_5810,
                    matrices, vertexConsumers, light
            );

        } catch (Exception exception) {
            // The delegation also sits inside the try, so a failure in the final draw is logged
            // too, naming the item's class.
            LOGGER.warn("Failed to render hand item for {}: {}",
                    itemStack.method_7909().getClass().getSimpleName(),
                    exception.getMessage());
        }
    }
}
