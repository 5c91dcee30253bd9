// Stand-in for Minecraft 1.21.1 (client): TexturedModelData. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Model data plus the texture size; builds the ModelPart tree. */
public final class class_5607 {
    private final class_5609 data;
    private final int textureWidth;
    private final int textureHeight;

    private class_5607(class_5609 data, int textureWidth, int textureHeight) {
        this.data = data;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /** of(data, texture width, texture height) */
    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data, textureWidth, textureHeight);
    }

    /** createModel: a root part (no cuboids) whose children are the data's parts, in order. */
    public class_630 method_32109() {
        Map<String, class_630> children = new LinkedHashMap<>();
        for (class_5609.Part part : data.parts) {
            List<class_630.class_628> cuboids = new ArrayList<>();
            for (class_5609.Box b : part.boxes()) {
                cuboids.add(new class_630.class_628(b.u(), b.v(), b.x(), b.y(), b.z(), b.dx(), b.dy(), b.dz(),
                        b.dilation().radiusX, b.dilation().radiusY, b.dilation().radiusZ,
                        textureWidth, textureHeight));
            }
            class_630 child = new class_630(cuboids, new LinkedHashMap<>());
            child.field_3657 = part.pivotX();
            child.field_3656 = part.pivotY();
            child.field_3655 = part.pivotZ();
            children.put(part.name(), child);
        }
        return new class_630(new ArrayList<>(), children);
    }
}
