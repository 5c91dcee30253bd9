// Stand-in for Minecraft 1.21.1 (client): Direction. Not the game's code; written from the mod's calls.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The six axis directions, in the order DOWN, UP, NORTH (-Z), SOUTH (+Z), WEST (-X), EAST (+X). */
public enum class_2350 {
    /** DOWN */
    field_11033(0, -1, 0),
    /** UP */
    field_11036(0, 1, 0),
    /** NORTH */
    field_11043(0, 0, -1),
    /** SOUTH */
    field_11035(0, 0, 1),
    /** WEST */
    field_11039(-1, 0, 0),
    /** EAST */
    field_11034(1, 0, 0);

    private final class_2382 vector;

    class_2350(int x, int y, int z) {
        this.vector = new class_2382(x, y, z);
    }

    /** getVector: the integer unit vector. */
    public class_2382 method_10163() {
        return vector;
    }

    /** getUnitVector: a fresh float copy of the unit vector. */
    public Vector3f method_23955() {
        return new Vector3f(vector.method_10263(), vector.method_10264(), vector.method_10260());
    }

    /** getRotationQuaternion: a fresh rotation that carries +Y onto this direction. */
    public Quaternionf method_23224() {
        float half = (float) (Math.PI / 2);
        return switch (this) {
            case field_11033 -> new Quaternionf().rotationX((float) Math.PI);
            case field_11036 -> new Quaternionf();
            case field_11043 -> new Quaternionf().rotationX(-half);
            case field_11035 -> new Quaternionf().rotationX(half);
            case field_11039 -> new Quaternionf().rotationZ(half);
            case field_11034 -> new Quaternionf().rotationZ(-half);
        };
    }
}
