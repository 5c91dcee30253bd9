// Stand-in for Minecraft 1.21.1 (client): ArmorFeatureRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

import com.velradex.equipmentlib.client.mixins.armor.accessors.ArmorFeatureRendererAccessor;

/**
 * The armor layer with its inner (legs) and outer armor models. Implements the mod's
 * ArmorFeatureRendererAccessor itself, as Mixin would.
 */
public class class_970<T extends class_1309, M extends class_572<T>, A extends class_572<T>>
        extends class_3887<T, M> implements ArmorFeatureRendererAccessor<T, M, A> {
    private final A innerModel;
    private final A outerModel;

    public class_970(class_3883<T, M> context, A innerModel, A outerModel) {
        super(context);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    /** getModel(slot): the inner model for LEGS, the outer one otherwise. */
    @Override
    @SuppressWarnings("unchecked")
    public M invokeGetModel(class_1304 slot) {
        // The accessor declares M; the models held are A. Both are biped models of T.
        return (M) (Object) (invokeUsesInnerModel(slot) ? innerModel : outerModel);
    }

    /** usesInnerModel(slot): LEGS only. */
    @Override
    public boolean invokeUsesInnerModel(class_1304 slot) {
        return slot == class_1304.field_6172;
    }

    /**
     * setVisible(model, slot): hides every part, then shows the slot's parts: HEAD head and hat,
     * CHEST body and arms, LEGS body and legs, FEET legs.
     */
    @Override
    public void invokeSetVisible(A model, class_1304 slot) {
        class_630[] all = {model.field_3398, model.field_3394, model.field_3391, model.field_3401,
                model.field_27433, model.field_3392, model.field_3397};
        for (class_630 part : all) part.field_3665 = false;
        if (model instanceof class_591<?> player) {
            for (class_630 part : new class_630[] {player.field_3483, player.field_3486, player.field_3484,
                    player.field_3479, player.field_3482}) part.field_3665 = false;
        }
        switch (slot) {
            case field_6169 -> { model.field_3398.field_3665 = true; model.field_3394.field_3665 = true; }
            case field_6174 -> { model.field_3391.field_3665 = true; model.field_3401.field_3665 = true; model.field_27433.field_3665 = true; }
            case field_6172 -> { model.field_3391.field_3665 = true; model.field_3392.field_3665 = true; model.field_3397.field_3665 = true; }
            case field_6166 -> { model.field_3392.field_3665 = true; model.field_3397.field_3665 = true; }
            default -> { }
        }
    }

    /** renderArmor: the stand-in draws no vanilla armor. */
    @Override
    public void invokeRenderArmor(class_4587 matrices, class_4597 vertexConsumers, T entity, class_1304 slot, int light, A model) {
    }
}
