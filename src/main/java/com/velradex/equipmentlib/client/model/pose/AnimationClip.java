package com.velradex.equipmentlib.client.model.pose;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Parsed representation of one named animation in a Bedrock {@code .animation.json}.
 *
 * <p>Unlike {@link AnimationPose}, which collapses every keyframe to its
 * earliest transform, a clip preserves the full per-bone keyframe timeline
 * so the caller can sample at any time {@code t}.
 *
 * <p>Time unit is seconds. Channels are sparse: a bone may animate only one
 * or two of the three TRS channels.
 *
 * <p>This record never mutates after construction. Time arrays are sorted
 * ascending; lookups scan for the surrounding keyframes and interpolate
 * linearly between them.
 */
public record AnimationClip(
        @NotNull Map<String, BoneTrack> bones,
        float lengthSeconds,
        @NotNull LoopMode loop
) {

    public enum LoopMode {
        /** Play once, hold the final pose afterwards. */
        ONCE,
        /** Same sampling as ONCE. */
        HOLD,
        /** Wrap modulo {@link #lengthSeconds}. */
        LOOP
    }

    /** One bone's three optional channels (position, rotation, scale). */
    public record BoneTrack(
            @Nullable Channel position,
            @Nullable Channel rotation,
            @Nullable Channel scale
    ) {
    }

    /**
     * Sparse keyframe channel for a single TRS axis triple. {@code times}
     * is sorted ascending, same length as {@code values}.
     */
    public record Channel(@NotNull float[] times, @NotNull Vector3f[] values) {
    }

    /** Empty clip — sampling yields a pose with no bones. */
    @NotNull
    public static final AnimationClip EMPTY = new AnimationClip(Map.of(), 0f, LoopMode.HOLD);

    /**
     * Emptiness is judged by bones only, so a clip with a positive length but no bones still
     * counts as empty.
     */
    public boolean isEmpty() {
        return this.bones.isEmpty();
    }

    /**
     * Sample the clip at {@code timeSeconds}, respecting the clip's loop mode,
     * and return a {@link AnimationPose} with one {@link AnimationPose.BonePose}
     * per animated bone. Bones whose channels all return {@code null} are
     * dropped from the result so callers see only meaningful overrides.
     */
    @NotNull
    public AnimationPose sampleAt(float timeSeconds) {
        float t;
        // LOOP wraps time into [0, length). A length near zero would make the remainder NaN, so
        // such clips clamp instead. Java's % keeps the dividend's sign: -0.5 % 2 = -0.5, and
        // adding 2 gives 1.5.
        if (this.loop == LoopMode.LOOP && this.lengthSeconds > 1e-4f) {
            t = timeSeconds % this.lengthSeconds;
            if (t < 0) t += this.lengthSeconds;
        } else {
            // ONCE and HOLD both clamp into [0, length]. A zero-length clip always samples at time
            // 0.
            t = Math.max(0f, Math.min(timeSeconds, this.lengthSeconds));
        }

        Map<String, AnimationPose.BonePose> out = new HashMap<>(this.bones.size() * 2);
        for (Map.Entry<String, BoneTrack> e : this.bones.entrySet()) {
            BoneTrack tr = e.getValue();
            Vector3f pos = sample(tr.position(), t);
            Vector3f rot = sample(tr.rotation(), t);
            Vector3f scl = sample(tr.scale(), t);
            // Only null or empty channels yield null, so this drops bones that have nothing to
            // apply.
            if (pos == null && rot == null && scl == null) continue;
            out.put(e.getKey(), new AnimationPose.BonePose(pos, rot, scl));
        }
        return new AnimationPose(out);
    }

    @Nullable
    private static Vector3f sample(@Nullable Channel c, float t) {
        if (c == null) return null;
        float[] times = c.times();
        Vector3f[] vals = c.values();
        int n = times.length;
        if (n == 0) return null;
        // Single-key channel or before the first key: first value, no interpolation needed.
        if (n == 1 || t <= times[0]) return new Vector3f(vals[0]);
        if (t >= times[n - 1]) return new Vector3f(vals[n - 1]);
        // Locate bracketing pair.
        int i = 0;
        while (i < n - 1 && times[i + 1] < t) i++;
        // Two keys at nearly the same time take the earlier value instead of dividing by a zero
        // span. Example: keys at 0 and 2 with t = 0.5 give a = 0.25.
        float span = times[i + 1] - times[i];
        float a = span > 1e-6f ? (t - times[i]) / span : 0f;
        // A new vector is returned on every path, so callers may mutate the result without
        // touching the clip's stored values.
        return new Vector3f(vals[i]).lerp(vals[i + 1], a);
    }
}
