// Stand-in for Minecraft 1.21.1 (client): RotationAxis. Not the game's code; written from the mod's calls.
package net.minecraft;

import org.joml.Quaternionf;

/** A rotation axis that turns an angle into a fresh quaternion. */
@FunctionalInterface
public interface class_7833 {
    /** positive X */
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians);
    /** positive Y */
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians);
    /** positive Z */
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
