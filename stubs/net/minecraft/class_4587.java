// Stand-in for Minecraft 1.21.1 (client): MatrixStack. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of (position, normal) matrix pairs. Every operation post-multiplies the top entry. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** push: a copy of the top entry becomes the new top. */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop: the base entry can never be popped. */
    public void method_22909() {
        if (stack.size() <= 1) throw new IllegalStateException("MatrixStack pop without a matching push");
        stack.removeLast();
    }

    /** translate; the normal matrix is unaffected by translation. */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** multiply by a rotation; a rotation is its own inverse-transpose, so the normal matrix gets it too. */
    public void method_22907(Quaternionf rotation) {
        class_4665 top = stack.getLast();
        top.position.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /**
     * scale. The normal matrix gets the inverse scale (inverse-transpose of a diagonal matrix).
     * For a uniform scale only its sign matters for directions, so a positive uniform scale keeps
     * the normal matrix unchanged and a negative one flips it.
     */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0f) top.normal.scale(-1f);
        } else {
            top.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    /** peek: the live top entry. */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** Stand-in hook for drivers and tests: number of entries (1 when push/pop are balanced). */
    public int depth() {
        return stack.size();
    }

    /** Entry: the live position and normal matrices of one stack level. */
    public static final class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** position matrix */
        public Matrix4f method_23761() {
            return position;
        }

        /** normal matrix */
        public Matrix3f method_23762() {
            return normal;
        }
    }
}
