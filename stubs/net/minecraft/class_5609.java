// Stand-in for Minecraft 1.21.1 (client): ModelData. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The description of a model: the root's named children, each with its boxes and pivot. */
public final class class_5609 {
    /** One box of a part: unwrap origin (u, v), box origin and size in pixels, and its dilation. */
    record Box(int u, int v, float x, float y, float z, float dx, float dy, float dz, class_5605 dilation) {}

    /** One named child of the root. */
    record Part(String name, float pivotX, float pivotY, float pivotZ, List<Box> boxes) {}

    final List<Part> parts = new ArrayList<>();

    public class_5609() {
    }

    void addPart(String name, float pivotX, float pivotY, float pivotZ, Box... boxes) {
        for (Part p : parts)
            if (p.name().equals(name)) throw new IllegalArgumentException("duplicate part " + name);
        parts.add(new Part(name, pivotX, pivotY, pivotZ, List.of(boxes)));
    }
}
