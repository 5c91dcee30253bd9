// Stand-in for Minecraft 1.21.1 (client): Dilation. Not the game's code; written from the mod's calls.
package net.minecraft;

/** How far a box grows on every side, in pixels. */
public final class class_5605 {
    final float radiusX, radiusY, radiusZ;

    public class_5605(float radius) {
        this(radius, radius, radius);
    }

    public class_5605(float radiusX, float radiusY, float radiusZ) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.radiusZ = radiusZ;
    }

    /** This dilation grown by a further amount on every side. */
    class_5605 plus(float extra) {
        return new class_5605(radiusX + extra, radiusY + extra, radiusZ + extra);
    }
}
