package com.velradex.equipmentlib.client.model.pose;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure-Java extractor for the two pose-relevant readings of a Bedrock
 * {@code .animation.json}:
 *
 * <ul>
 *   <li>{@link #parse(Reader, String)} — minimal {@link AnimationPose}
 *       (only first keyframe per channel).</li>
 *   <li>{@link #parseClip(Reader, String)} — full {@link AnimationClip}
 *       preserving every keyframe.</li>
 * </ul>
 *
 * <p>Unit conversions:
 * <ul>
 *   <li>rotation: degrees {@code (X, Y, Z)} → radians</li>
 *   <li>position: {@code (X, Y, Z)} → {@code (X, -Y, Z)}</li>
 *   <li>scale:    unitless, copied unchanged</li>
 * </ul>
 *
 * <p>No vanilla / MC dependency.
 */
public final class AnimationPoseParser {

    private static final Logger LOG = LoggerFactory.getLogger(AnimationPoseParser.class);

    private AnimationPoseParser() {
    }

    /**
     * Parse the named animation's first-keyframe transforms per bone. Returns
     * {@link AnimationPose#EMPTY} when the file has no animations or the named
     * animation has no channels.
     */
    @NotNull
    public static AnimationPose parse(@NotNull Reader reader, @NotNull String animationName) {
        // Any exception, from malformed JSON to an unexpected element type, is logged and turned
        // into EMPTY, so callers never need their own try block.
        try {
            JsonElement rootEl = JsonParser.parseReader(reader);
            // An empty document parses to JsonNull and fails this check, so empty input also gives
            // EMPTY.
            if (!rootEl.isJsonObject()) return AnimationPose.EMPTY;
            JsonObject root = rootEl.getAsJsonObject();

            JsonObject anims = root.has("animations") && root.get("animations").isJsonObject()
                    ? root.getAsJsonObject("animations") : null;
            if (anims == null) return AnimationPose.EMPTY;

            JsonElement animEl = anims.get(animationName);
            // Fall back to the first animation if the name lookup misses.
            if (animEl == null) {
                if (anims.size() == 0) return AnimationPose.EMPTY;
                animEl = anims.entrySet().iterator().next().getValue();
            }
            // A name that is present but maps to a non-object gives EMPTY, with no fallback.
            if (!animEl.isJsonObject()) return AnimationPose.EMPTY;
            JsonObject anim = animEl.getAsJsonObject();

            JsonElement bonesEl = anim.get("bones");
            if (bonesEl == null || !bonesEl.isJsonObject()) return AnimationPose.EMPTY;
            JsonObject bones = bonesEl.getAsJsonObject();

            Map<String, AnimationPose.BonePose> result = new HashMap<>(bones.size() * 2);
            for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
                JsonElement boneEl = entry.getValue();
                if (!boneEl.isJsonObject()) continue;
                JsonObject bone = boneEl.getAsJsonObject();

                // A Molang string in any component makes that whole channel null.
                Vector3f rot = extractValue(bone.get("rotation"));
                Vector3f pos = extractValue(bone.get("position"));
                Vector3f scl = extractValue(bone.get("scale"));
                // Bones with no usable channel are left out, which callers read as no override.
                if (rot == null && pos == null && scl == null) continue;

                // Bedrock rotation is degrees; convert to radians at intake.
                Vector3f rotConverted = rot != null
                        ? new Vector3f(
                                (float) Math.toRadians(rot.x),
                                (float) Math.toRadians(rot.y),
                                (float) Math.toRadians(rot.z))
                        : null;

                // Flip Y.
                Vector3f posConverted = pos != null
                        ? new Vector3f(pos.x, -pos.y, pos.z)
                        : null;

                // Scale is dimensionless — copy as-is.
                Vector3f sclConverted = scl != null
                        ? new Vector3f(scl.x, scl.y, scl.z)
                        : null;

                result.put(entry.getKey(), new AnimationPose.BonePose(
                        posConverted, rotConverted, sclConverted));
            }
            // Copied into an immutable map. Keys and values here are never null, which Map.copyOf
            // requires.
            return new AnimationPose(Map.copyOf(result));
        } catch (Exception e) {
            LOG.error("Failed to parse animation pose for animation={}: {}",
                    animationName, e.getMessage(), e);
            return AnimationPose.EMPTY;
        }
    }

    /**
     * Read one channel value. Accepts three shapes:
     * <ul>
     *   <li>flat array: {@code [x, y, z]}</li>
     *   <li>keyframe object: {@code { "0.0": [x,y,z], ... }} — picks the earliest key</li>
     *   <li>interpolated keyframe: {@code { "vector": [x,y,z], ... }}</li>
     * </ul>
     */
    @Nullable
    private static Vector3f extractValue(@Nullable JsonElement el) {
        if (el == null) return null;
        if (el.isJsonArray()) return arrToVec(el.getAsJsonArray());
        if (!el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();

        // Interpolated form
        if (obj.has("vector") && obj.get("vector").isJsonArray()) {
            return arrToVec(obj.getAsJsonArray("vector"));
        }

        // Keyframed form — pick the lowest numeric key
        String earliestKey = null;
        double earliestTime = Double.POSITIVE_INFINITY;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            try {
                // Numeric keys such as "0", "0.0" and "1e-1" all count as times. A non-numeric key
                // throws and is skipped.
                double t = Double.parseDouble(entry.getKey());
                // Strict less-than keeps the first of two equal times, e.g. "0" before a later
                // "0.0".
                if (t < earliestTime) {
                    earliestTime = t;
                    earliestKey = entry.getKey();
                }
            } catch (NumberFormatException ignored) {
                // skip non-numeric meta keys
            }
        }
        if (earliestKey == null) return null;

        JsonElement kf = obj.get(earliestKey);
        if (kf.isJsonArray()) return arrToVec(kf.getAsJsonArray());
        if (kf.isJsonObject()) {
            // Keyframe values may be wrapped: { "post": [x,y,z] }
            JsonObject kfObj = kf.getAsJsonObject();
            // post is tried before vector when a keyframe holds both.
            if (kfObj.has("post")) {
                JsonElement post = kfObj.get("post");
                if (post.isJsonArray()) return arrToVec(post.getAsJsonArray());
            }
            if (kfObj.has("vector") && kfObj.get("vector").isJsonArray()) {
                return arrToVec(kfObj.getAsJsonArray("vector"));
            }
        }
        return null;
    }

    @Nullable
    private static Vector3f arrToVec(@NotNull JsonArray arr) {
        // Fewer than three components count as missing. Components past the third are ignored.
        if (arr.size() < 3) return null;
        try {
            // getAsFloat also parses numeric strings such as "1.5". Any other string throws and
            // lands in the catch.
            return new Vector3f(
                    arr.get(0).getAsFloat(),
                    arr.get(1).getAsFloat(),
                    arr.get(2).getAsFloat()
            );
        } catch (Exception e) {
            // Non-numeric values (e.g. Molang expressions) are treated as missing.
            return null;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Full-clip parsing
    // ════════════════════════════════════════════════════════════════════════

    private enum ChannelType {
        /**
         * Selects the unit conversion applied in convert. All three channels share one parsing
         * path.
         */
        POSITION, ROTATION, SCALE
    }

    /**
     * Parse the named animation's complete keyframe timeline into an
     * {@link AnimationClip}. Returns {@link AnimationClip#EMPTY} when the
     * file has no animations or the named animation has no channels.
     */
    @NotNull
    public static AnimationClip parseClip(@NotNull Reader reader, @NotNull String animationName) {
        // Same failure policy as parse: every exception becomes EMPTY plus a log line.
        try {
            JsonElement rootEl = JsonParser.parseReader(reader);
            if (!rootEl.isJsonObject()) return AnimationClip.EMPTY;
            JsonObject root = rootEl.getAsJsonObject();

            if (!root.has("animations") || !root.get("animations").isJsonObject()) {
                return AnimationClip.EMPTY;
            }
            JsonObject anims = root.getAsJsonObject("animations");
            JsonElement animEl = anims.get(animationName);
            // Same fallback as parse: an unknown name uses the first animation in file order.
            if (animEl == null) {
                if (anims.size() == 0) return AnimationClip.EMPTY;
                animEl = anims.entrySet().iterator().next().getValue();
            }
            if (!animEl.isJsonObject()) return AnimationClip.EMPTY;
            JsonObject anim = animEl.getAsJsonObject();

            // loop: true (Bedrock bool) or "hold_on_last_frame" / false
            AnimationClip.LoopMode loop = AnimationClip.LoopMode.ONCE;
            JsonElement loopEl = anim.get("loop");
            if (loopEl != null) {
                if (loopEl.isJsonPrimitive() && loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean() ? AnimationClip.LoopMode.LOOP : AnimationClip.LoopMode.ONCE;
                } else if (loopEl.isJsonPrimitive() && "hold_on_last_frame".equals(loopEl.getAsString())) {
                    loop = AnimationClip.LoopMode.HOLD;
                }
            }

            // A non-numeric or null animation_length throws, and the catch turns the whole clip
            // into EMPTY.
            float length = anim.has("animation_length") ? anim.get("animation_length").getAsFloat() : 0f;

            JsonElement bonesEl = anim.get("bones");
            if (bonesEl == null || !bonesEl.isJsonObject()) return AnimationClip.EMPTY;
            JsonObject bones = bonesEl.getAsJsonObject();

            Map<String, AnimationClip.BoneTrack> tracks = new HashMap<>(bones.size() * 2);
            // Holds the latest key time over all channels. It is used only when animation_length
            // is missing or non-positive. Example: keys at 0, 0.5 and 1.25 give length 1.25.
            float maxTime = 0f;
            for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject bone = entry.getValue().getAsJsonObject();

                AnimationClip.Channel pos = parseChannel(bone.get("position"), ChannelType.POSITION);
                AnimationClip.Channel rot = parseChannel(bone.get("rotation"), ChannelType.ROTATION);
                AnimationClip.Channel scl = parseChannel(bone.get("scale"), ChannelType.SCALE);

                if (pos == null && rot == null && scl == null) continue;
                tracks.put(entry.getKey(), new AnimationClip.BoneTrack(pos, rot, scl));

                // Reading the last time is valid because parseChannel always emits times in
                // ascending order.
                maxTime = Math.max(maxTime, channelMaxTime(pos));
                maxTime = Math.max(maxTime, channelMaxTime(rot));
                maxTime = Math.max(maxTime, channelMaxTime(scl));
            }

            // With no usable channel the parsed loop and length are discarded as well.
            if (tracks.isEmpty()) return AnimationClip.EMPTY;
            // Trust explicit animation_length; fall back to deduced duration for files
            // that omit it.
            if (length <= 0f) length = maxTime;
            return new AnimationClip(Map.copyOf(tracks), length, loop);
        } catch (Exception e) {
            LOG.error("Failed to parse animation clip {}: {}", animationName, e.getMessage(), e);
            return AnimationClip.EMPTY;
        }
    }

    /**
     * Zero for a null or empty channel, so such a channel never raises the maximum.
     */
    private static float channelMaxTime(@Nullable AnimationClip.Channel c) {
        return c == null || c.times().length == 0 ? 0f : c.times()[c.times().length - 1];
    }

    private static AnimationClip.@Nullable Channel parseChannel(@Nullable JsonElement el, @NotNull ChannelType type) {
        if (el == null) return null;

        // Shorthand: position/rotation/scale as a flat array — single static keyframe.
        if (el.isJsonArray()) {
            // A constant becomes a single key at time 0. sampleAt returns it for every t, because
            // a one-key channel skips interpolation.
            Vector3f v = convert(arrToVec(el.getAsJsonArray()), type);
            if (v == null) return null;
            return new AnimationClip.Channel(new float[]{0f}, new Vector3f[]{v});
        }

        if (!el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();

        // Interpolated form shorthand
        if (obj.has("vector") && obj.get("vector").isJsonArray()) {
            Vector3f v = convert(arrToVec(obj.getAsJsonArray("vector")), type);
            if (v == null) return null;
            return new AnimationClip.Channel(new float[]{0f}, new Vector3f[]{v});
        }

        // Keyframed form: numeric keys → TreeMap<time, vec> sorted ascending
        TreeMap<Float, Vector3f> kf = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            float time;
            try {
                time = Float.parseFloat(e.getKey());
            } catch (NumberFormatException ignored) {
                continue; // skip non-numeric meta keys
            }
            Vector3f raw = extractKeyframeVec(e.getValue());
            Vector3f v = convert(raw, type);
            // An unreadable keyframe is dropped on its own, and the rest of the channel is kept.
            if (v != null) kf.put(time, v);
        }
        if (kf.isEmpty()) return null;

        // Unrolls the sorted map into the parallel arrays Channel requires: ascending and of equal
        // length.
        float[] times = new float[kf.size()];
        Vector3f[] vals = new Vector3f[kf.size()];
        int i = 0;
        for (Map.Entry<Float, Vector3f> e : kf.entrySet()) {
            times[i] = e.getKey();
            vals[i] = e.getValue();
            i++;
        }
        return new AnimationClip.Channel(times, vals);
    }

    /** Pull the actual {@code [x,y,z]} vector out of any of Bedrock's keyframe shapes. */
    @Nullable
    private static Vector3f extractKeyframeVec(@NotNull JsonElement kf) {
        if (kf.isJsonArray()) return arrToVec(kf.getAsJsonArray());
        if (kf.isJsonObject()) {
            JsonObject o = kf.getAsJsonObject();
            // post is tried before pre, so a keyframe holding both uses post on both sides of its
            // time.
            if (o.has("post") && o.get("post").isJsonArray()) return arrToVec(o.getAsJsonArray("post"));
            if (o.has("pre") && o.get("pre").isJsonArray()) return arrToVec(o.getAsJsonArray("pre"));
            if (o.has("vector") && o.get("vector").isJsonArray()) return arrToVec(o.getAsJsonArray("vector"));
        }
        return null;
    }

    @Nullable
    private static Vector3f convert(@Nullable Vector3f raw, @NotNull ChannelType type) {
        // Null in gives null out, so an unreadable value drops out wherever convert is used.
        if (raw == null) return null;
        return switch (type) {
            // Example: a Bedrock position of (1, 2, 3) becomes (1, -2, 3).
            case POSITION -> new Vector3f(raw.x, -raw.y, raw.z);
            // Example: 90 degrees becomes about 1.5708 radians.
            case ROTATION -> new Vector3f(
                    (float) Math.toRadians(raw.x),
                    (float) Math.toRadians(raw.y),
                    (float) Math.toRadians(raw.z));
            case SCALE -> new Vector3f(raw.x, raw.y, raw.z);
        };
    }
}
