/*
 * Calls an optional external renderer's part-transform method through reflection, and FrameSet
 * uses it to snapshot six player part frames into reusable matrices. apply resolves the method on
 * first use and caches it in a volatile field. A lookup failure sets a flag that stops further
 * lookups, and every failure path returns false. FrameSet.capture resets a scratch stack for each
 * part, lets the bridge transform it, copies the resulting pose matrix, and stops at the first
 * part that fails or yields a non-finite matrix.
 */
package com.velradex.equipmentlib.client.render;

import java.lang.reflect.Method;

import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Applies Customizable Player Models part transforms through reflection when CPM is present.
 */
public final class CpmTransformBridge {

    /**
     * The resolved method, cached after the first successful lookup; volatile so a value published
     * by one thread is seen by others.
     */
    private static volatile Method apply;
    /**
     * Once set, this flag is never cleared and it blocks only the lookup: a method already cached
     * in apply is still invoked on later calls.
     */
    private static volatile boolean unavailable;

    private CpmTransformBridge() {}

    /**
     * Returns true only when the invoked method returns Boolean.TRUE. A null or any other result,
     * a missing class or a thrown error all give false.
     */
    public static boolean apply(class_630 part, class_4587 matrices) {
        Method method = apply;
        if (method == null && !unavailable) {
            try {
                // Loading with initialize=false resolves the class without running its static
                // initializers.
                Class<?> manager = Class.forName(
                        "com.tom.cpm.client.PlayerRenderManager",
                        false,
                        CpmTransformBridge.class.getClassLoader());
                // Looked up as a static method taking two Object parameters, which is why it is
                // invoked with a null receiver.
                method = manager.getMethod(
                        "applyExternalPartTransform", Object.class, Object.class);
                apply = method;
            } catch (ReflectiveOperationException | LinkageError ignored) {
                unavailable = true;
                return false;
            }
        }

        // Reached when an earlier lookup failed, so no method was ever cached.
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, part, matrices));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            unavailable = true;
            return false;
        }
    }

    /** Reusable snapshot of the CPM-transformed player part frames. */
    public static final class FrameSet {
        /**
         * One scratch stack is reused for all six parts, so capture allocates nothing per frame.
         */
        private final class_4587 scratch = new class_4587();

        private final Matrix4f head = new Matrix4f();
        private final Matrix4f body = new Matrix4f();
        private final Matrix4f rightArm = new Matrix4f();
        private final Matrix4f leftArm = new Matrix4f();
        private final Matrix4f rightLeg = new Matrix4f();
        private final Matrix4f leftLeg = new Matrix4f();

        private boolean valid;

        public boolean capture(@NotNull class_591<?> model) {
            // The body is captured first. Because && short-circuits, a failure leaves the later
            // matrices holding values from the previous capture, with valid set to false.
            valid = copy(model.field_3483, body)
                    && copy(model.field_3394, head)
                    && copy(model.field_3486, rightArm)
                    && copy(model.field_3484, leftArm)
                    && copy(model.field_3479, rightLeg)
                    && copy(model.field_3482, leftLeg);
            return valid;
        }

        private boolean copy(@NotNull class_630 part, @NotNull Matrix4f destination) {
            // Reset the scratch pose and normal matrices before each part.
            scratch.method_23760().method_23761().identity();
            scratch.method_23760().method_23762().identity();
            if (!CpmTransformBridge.apply(part, scratch)) {
                return false;
            }
            // Only the pose matrix is kept; the normal matrix of the scratch stack is discarded.
            destination.set(scratch.method_23760().method_23761());
            // Reject non-finite results.
            return destination.isFinite();
        }

        public boolean valid() { return valid; }

        public @NotNull Matrix4f head() { return head; }
        public @NotNull Matrix4f body() { return body; }
        public @NotNull Matrix4f rightArm() { return rightArm; }
        public @NotNull Matrix4f leftArm() { return leftArm; }
        public @NotNull Matrix4f rightLeg() { return rightLeg; }
        public @NotNull Matrix4f leftLeg() { return leftLeg; }
    }
}
