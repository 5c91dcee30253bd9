// Stand-in for Minecraft 1.21.1 (client): HeldItemRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Draws a held stack through the item renderer (one quad, see class_918), default overlay. */
public class class_759 {
    private final class_918 itemRenderer;

    public class_759(class_918 itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** renderItem(entity, stack, mode, leftHanded, matrices, vertexConsumers, light) */
    public void method_3233(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded,
                            class_4587 matrices, class_4597 vertexConsumers, int light) {
        itemRenderer.method_23177(entity, stack, mode, leftHanded, matrices, vertexConsumers,
                entity.method_37908(), light, class_4608.field_21444, entity.method_5628() + mode.ordinal());
    }
}
