package com.velradex.equipmentlib.client.model.pose;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Snapshot of a single sampled Bedrock animation: per-bone TRS triples
 * (radians for rotation, unitless for scale).
 *
 * <p>The parser converts at read time (degrees to radians, position Y flipped),
 * so the values stored here are ready for use without further conversion.
 *
 * <p>Bones not animated by the file are simply absent from {@link #bones()};
 * callers should treat absence as "no override".
 */
public record AnimationPose(@NotNull Map<String, BonePose> bones) {

    /**
     * Shared instance returned on every failure. Its Map.of() backing cannot be modified.
     */
    @NotNull
    public static final AnimationPose EMPTY = new AnimationPose(Map.of());

    /**
     * Per-bone overrides. Any field may be {@code null} when the animation
     * doesn't drive that channel.
     */
    public record BonePose(
            @Nullable Vector3f position,
            @Nullable Vector3f rotation,
            @Nullable Vector3f scale
    ) {
        /**
         * An all-zero vector counts as no movement, so a present channel holding (0,0,0) reports
         * false.
         */
        public boolean hasPosition() {
            return this.position != null
                    && (this.position.x != 0 || this.position.y != 0 || this.position.z != 0);
        }

        public boolean hasRotation() {
            return this.rotation != null
                    && (this.rotation.x != 0 || this.rotation.y != 0 || this.rotation.z != 0);
        }

        /**
         * The identity for scale is 1, not 0, so a present (1,1,1) reports false.
         */
        public boolean hasScale() {
            return this.scale != null
                    && (this.scale.x != 1 || this.scale.y != 1 || this.scale.z != 1);
        }
    }
}
