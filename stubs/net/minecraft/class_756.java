// Stand-in for Minecraft 1.21.1 (client): BuiltinModelItemRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Renderer for items drawn in code; the base draws nothing, subclasses (GeckoLib's) do. */
public class class_756 {
    public class_756() {
    }

    /** render(stack, mode, matrices, vertexConsumers, light, overlay) */
    public void method_3166(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers,
                            int light, int overlay) {
    }
}
