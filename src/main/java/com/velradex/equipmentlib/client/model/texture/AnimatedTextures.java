package com.velradex.equipmentlib.client.model.texture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velradex.equipmentlib.common.EquipmentLib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vanilla-format texture animation for mesh accessories.
 *
 * <p>A texture whose height holds at least two square frames is treated as a frame strip. An
 * optional sibling {@code .mcmeta} ({@code {"animation":{"frametime":3,"frames":[0,1,...]}}})
 * sets the frametime and frame order; without a frame list the frames run in linear order.
 *
 * <p>Each animated texture gets its own {@link AnimatedAccessoryTexture}, registered under the
 * texture id, and the frame is sampled from world time so all wearers stay in one phase.
 */
public final class AnimatedTextures {

    private static final Logger LOG = LoggerFactory.getLogger(AnimatedTextures.class);

    private static final Gson GSON = new GsonBuilder().create();

    /** Frametime used when the {@code .mcmeta} gives none. */
    private static final int DEFAULT_FRAMETIME = 3;

    /** One live texture per animated texture id, advanced from {@link #tickAll}. */
    private static final ConcurrentMap<class_2960, AnimatedAccessoryTexture> ACTIVE =
            new ConcurrentHashMap<>();

    /** Textures already inspected (animated or not), so they are not re-checked every rebuild. */
    private static final Set<class_2960> CHECKED = ConcurrentHashMap.newKeySet();

    private AnimatedTextures() {}

    /** Clears the cache on every client resource reload. */
    public static void registerReloadListener() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {

            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655(EquipmentLib.MOD_ID, "animated_textures");
            }

            @Override
            public void method_14491(@NotNull final class_3300 manager) {
                clearCache();
            }
        });
    }

    /** Drops animated registrations/caches; the next {@link #ensureRegistered} re-detects. */
    public static void clearCache() {
        // The count is taken before clearing so the log line can report it.
        final int n = ACTIVE.size();
        ACTIVE.values().forEach(t -> {
            // A failing close is ignored so the remaining textures are still closed and cleared.
            try {
                t.close();
            } catch (final Exception ignored) {
            }
        });
        ACTIVE.clear();
        // Clearing CHECKED makes every texture, static ones included, get re-read after a reload.
        CHECKED.clear();
        if (n > 0)
            LOG.info("Animated textures cleared ({} entries)", n);
    }

    /**
     * Checks a texture once: if it is a frame strip (height at least twice the width) a tickable
     * {@link AnimatedAccessoryTexture} is registered under its id. Static textures are only
     * remembered as checked.
     */
    public static void ensureRegistered(@NotNull final class_2960 texture) {
        // CHECKED.add runs before the resource lookup. A missing or unreadable texture therefore
        // stays checked and is not retried until clearCache.
        if (ACTIVE.containsKey(texture) || !CHECKED.add(texture))
            return;

        final class_310 mc = class_310.method_1551();
        final class_3300 rm = mc.method_1478();
        final Optional<class_3298> texOpt = rm.method_14486(texture);
        if (texOpt.isEmpty())
            return;

        final class_1011 source;
        try (InputStream is = texOpt.get().method_14482()) {
            source = class_1011.method_4309(is);
        } catch (final Exception e) {
            LOG.error("Failed to read texture {}: {}", texture, e.getMessage());
            return;
        }
        final int w = source.method_4307();
        final int h = source.method_4323();
        // The w > 0 guard avoids division by zero. Integer division drops leftover rows: 16x64
        // gives 4 frames, and 16x40 gives 2.
        final int frameCount = w > 0 ? h / w : 0;
        if (frameCount < 2) {
            // Fewer than two frames — not animated.
            source.close();
            return;
        }

        final McmetaAnim meta = readMcmeta(rm, texture);
        // A frametime from the mcmeta is already clamped to at least 1 by readMcmeta.
        final int frameTime = meta.frameTime != null ? meta.frameTime : DEFAULT_FRAMETIME;
        // An explicit frame list replaces the linear order entirely. An empty list leaves the
        // texture on frame 0.
        final int[] frames = meta.frames != null ? meta.frames : defaultFrames(frameCount);

        final AnimatedAccessoryTexture animTex =
                new AnimatedAccessoryTexture(source, frameTime, frames);
        // Replace the texture manager's entry for this id with the animated texture.
        mc.method_1531().method_4616(texture, animTex);
        // Only textures in ACTIVE are advanced by tickAll and closed by clearCache.
        ACTIVE.put(texture, animTex);
        LOG.info("Registered animated accessory texture {} — {} frames, frametime {}",
                texture, frameCount, frameTime);
    }

    /** Advances every active animation from world time. */
    public static void tickAll(final long worldTime) {
        ACTIVE.values().forEach(t -> t.tick(worldTime));
    }

    /**
     * A null field means "not given"; the caller substitutes the default.
     */
    private record McmetaAnim(Integer frameTime, int[] frames) {}

    private static @NotNull McmetaAnim readMcmeta(
            final @NotNull class_3300 rm,
            final @NotNull class_2960 texture
    ) {
        // The sibling keeps the namespace and appends ".mcmeta" to the full path, e.g.
        // "textures/a.png" becomes "textures/a.png.mcmeta".
        final class_2960 mcmetaId = class_2960.method_60655(
                texture.method_12836(), texture.method_12832() + ".mcmeta");
        final Optional<class_3298> opt = rm.method_14486(mcmetaId);
        if (opt.isEmpty())
            return new McmetaAnim(null, null);
        try (Reader reader = new InputStreamReader(opt.get().method_14482(), StandardCharsets.UTF_8)) {
            final JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // A root of null or one without an "animation" object counts as having no animation
            // settings.
            final JsonObject anim = root != null && root.has("animation")
                    ? root.getAsJsonObject("animation") : null;
            if (anim == null)
                return new McmetaAnim(null, null);

            final Integer frameTime = anim.has("frametime")
                    ? Math.max(1, anim.get("frametime").getAsInt()) : null;
            int[] frames = null;
            if (anim.has("frames")) {
                final JsonArray arr = anim.getAsJsonArray("frames");
                frames = new int[arr.size()];
                for (int i = 0; i < arr.size(); i++) {
                    final JsonElement e = arr.get(i);
                    // Entries may be plain integers or objects with an "index"; other keys in an
                    // object entry are ignored.
                    frames[i] = e.isJsonObject()
                            ? e.getAsJsonObject().get("index").getAsInt()
                            : e.getAsInt();
                }
            }
            return new McmetaAnim(frameTime, frames);
        } catch (final Exception e) {
            LOG.error("Failed to parse mcmeta {}: {}", mcmetaId, e.getMessage());
            return new McmetaAnim(null, null);
        }
    }

    /**
     * Identity order, e.g. 3 gives [0, 1, 2].
     */
    private static int[] defaultFrames(final int frameCount) {
        final int[] frames = new int[frameCount];
        for (int i = 0; i < frameCount; i++)
            frames[i] = i;
        return frames;
    }

}
