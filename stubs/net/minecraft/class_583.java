// Stand-in for Minecraft 1.21.1 (client): EntityModel. Not the game's code; written from the mod's calls.
package net.minecraft;

/** A model that can draw itself into a vertex consumer. */
public abstract class class_583<T extends class_1297> {
    protected class_583() {
    }

    /** render(matrices, vertices, light, overlay, color ARGB) */
    public abstract void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color);

    /** render with color -1 (opaque white) */
    public void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_2828(matrices, vertices, light, overlay, -1);
    }
}
