// Stand-in for Minecraft 1.21.1 (client): PlayerEntityModel. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The player model: the biped parts plus the outer skin layers (jacket, sleeves, pants). */
public class class_591<T extends class_1309> extends class_572<T> {
    /** jacket */
    public final class_630 field_3483;
    /** right sleeve */
    public final class_630 field_3486;
    /** left sleeve */
    public final class_630 field_3484;
    /** right pants */
    public final class_630 field_3479;
    /** left pants */
    public final class_630 field_3482;

    /** {@code slim} only matters for the model data (see method_32028); the parts come from {@code root}. */
    public class_591(class_630 root, boolean slim) {
        super(root);
        this.field_3483 = root.method_32086("jacket");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3479 = root.method_32086("right_pants");
        this.field_3482 = root.method_32086("left_pants");
    }

    /**
     * getTexturedModelData: the player parts on the 64x64 skin layout, every box grown by
     * {@code dilation}, the outer layers by a further 0.5 (hat) or 0.25 (jacket, sleeves, pants).
     * Slim arms are 3 pixels wide instead of 4 (same pivots).
     */
    public static class_5609 method_32028(class_5605 dilation, boolean slim) {
        class_5605 hat = dilation.plus(0.5f);
        class_5605 outer = dilation.plus(0.25f);
        float armW = slim ? 3f : 4f;
        float rightArmX = slim ? -2f : -3f;
        class_5609 data = new class_5609();
        data.addPart("head", 0f, 0f, 0f, new class_5609.Box(0, 0, -4f, -8f, -4f, 8f, 8f, 8f, dilation));
        data.addPart("hat", 0f, 0f, 0f, new class_5609.Box(32, 0, -4f, -8f, -4f, 8f, 8f, 8f, hat));
        data.addPart("body", 0f, 0f, 0f, new class_5609.Box(16, 16, -4f, 0f, -2f, 8f, 12f, 4f, dilation));
        data.addPart("jacket", 0f, 0f, 0f, new class_5609.Box(16, 32, -4f, 0f, -2f, 8f, 12f, 4f, outer));
        data.addPart("right_arm", -5f, 2f, 0f, new class_5609.Box(40, 16, rightArmX, -2f, -2f, armW, 12f, 4f, dilation));
        data.addPart("left_arm", 5f, 2f, 0f, new class_5609.Box(32, 48, -1f, -2f, -2f, armW, 12f, 4f, dilation));
        data.addPart("right_sleeve", -5f, 2f, 0f, new class_5609.Box(40, 32, rightArmX, -2f, -2f, armW, 12f, 4f, outer));
        data.addPart("left_sleeve", 5f, 2f, 0f, new class_5609.Box(48, 48, -1f, -2f, -2f, armW, 12f, 4f, outer));
        data.addPart("right_leg", -1.9f, 12f, 0f, new class_5609.Box(0, 16, -2f, 0f, -2f, 4f, 12f, 4f, dilation));
        data.addPart("left_leg", 1.9f, 12f, 0f, new class_5609.Box(16, 48, -2f, 0f, -2f, 4f, 12f, 4f, dilation));
        data.addPart("right_pants", -1.9f, 12f, 0f, new class_5609.Box(0, 32, -2f, 0f, -2f, 4f, 12f, 4f, outer));
        data.addPart("left_pants", 1.9f, 12f, 0f, new class_5609.Box(0, 48, -2f, 0f, -2f, 4f, 12f, 4f, outer));
        return data;
    }

    /** Renders the biped parts, then jacket, sleeves and pants. */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        super.method_2828(matrices, vertices, light, overlay, color);
        field_3483.method_22699(matrices, vertices, light, overlay, color);
        field_3486.method_22699(matrices, vertices, light, overlay, color);
        field_3484.method_22699(matrices, vertices, light, overlay, color);
        field_3479.method_22699(matrices, vertices, light, overlay, color);
        field_3482.method_22699(matrices, vertices, light, overlay, color);
    }
}
