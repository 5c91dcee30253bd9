// Stand-in for Minecraft 1.21.1 (client): RenderLayer. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

/** A render layer as a value: its kind and texture. Equal when both match. */
public final class class_1921 {
    private final String kind;
    private final class_2960 texture;

    private class_1921(String kind, class_2960 texture) {
        this.kind = kind;
        this.texture = Objects.requireNonNull(texture, "texture");
    }

    /** armor cutout, no culling */
    public static class_1921 method_25448(class_2960 texture) {
        return new class_1921("armor_cutout_no_cull", texture);
    }

    /** eyes (emissive) */
    public static class_1921 method_23026(class_2960 texture) {
        return new class_1921("eyes", texture);
    }

    /** entity translucent */
    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    /** Stand-in getter: the layer kind, e.g. "eyes". */
    public String kind() {
        return kind;
    }

    /** Stand-in getter: the texture id. */
    public class_2960 texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1921 other && kind.equals(other.kind) && texture.equals(other.texture);
    }

    @Override
    public int hashCode() {
        return 31 * kind.hashCode() + texture.hashCode();
    }

    @Override
    public String toString() {
        return kind + "[" + texture + "]";
    }
}
