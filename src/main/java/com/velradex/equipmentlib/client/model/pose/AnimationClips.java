/*
 * Caches animation clips per model id and animation name. Each clip is loaded lazily from the
 * client resource manager, and failures are stored as empty Optionals so a missing or broken file
 * is not read again on every call. get feeds computeIfAbsent into load, which builds the resource
 * path, opens the resource and passes it to AnimationPoseParser.parseClip. Once registered, the
 * reload listener clears the shared map on every client resource reload, so later lookups read the
 * files again.
 */
package com.velradex.equipmentlib.client.model.pose;

import com.velradex.equipmentlib.common.EquipmentLib;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource-reload-aware cache of parsed animation clips, keyed by
 * {@code (modelId, animationName)}. Each entry is the full keyframe timeline,
 * read once per key on first lookup and invalidated on client resource reload.
 */
public final class AnimationClips {

    private static final Logger LOG = LoggerFactory.getLogger(AnimationClips.class);

    private static final String ANIMATION_PREFIX = "animations/item/";
    private static final String ANIMATION_SUFFIX = ".animation.json";

    /**
     * Values are Optional so that misses are cached too; ConcurrentHashMap rejects null values, so
     * an empty Optional is how a failed load is remembered.
     */
    private static final ConcurrentMap<AnimationPoses.Key, Optional<AnimationClip>> CACHE =
            new ConcurrentHashMap<>();

    private AnimationClips() {
    }

    public static void registerReloadListener() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655(EquipmentLib.MOD_ID, "animation_clips");
                    }

                    @Override
                    public void method_14491(@NotNull class_3300 manager) {
                        // The size is read before clearing so the log can report how many entries
                        // were dropped.
                        int was = CACHE.size();
                        CACHE.clear();
                        LOG.info("Resource reload \u2014 animation clip cache invalidated ({} entries dropped)", was);
                    }
                });
    }

    /**
     * Look up the {@link AnimationClip} for the given item / animation pair.
     * Returns {@link Optional#empty()} when the animation file is missing,
     * fails to parse, or yields a clip with no bones.
     */
    @NotNull
    public static Optional<AnimationClip> get(@NotNull class_2960 modelId,
                                              @NotNull String animationName) {
        // load runs inside computeIfAbsent, so each key's file is read once until the cache is
        // cleared, and its result, empty or not, is stored.
        return CACHE.computeIfAbsent(new AnimationPoses.Key(modelId, animationName),
                AnimationClips::load);
    }

    /** Drop every cached entry. */
    public static void clearCache() {
        CACHE.clear();
    }

    @NotNull
    private static Optional<AnimationClip> load(@NotNull AnimationPoses.Key key) {
        // For example, model id ns:sword resolves to ns:animations/item/sword.animation.json. The
        // animation name is not part of the path, so every animation of one model reads the same
        // file.
        class_2960 animPath = class_2960.method_60655(key.modelId().method_12836(),
                ANIMATION_PREFIX + key.modelId().method_12832() + ANIMATION_SUFFIX);
        Optional<class_3298> resOpt = class_310.method_1551().method_1478().method_14486(animPath);
        if (resOpt.isEmpty()) {
            LOG.debug("Animation clip file not found: {}", animPath);
            return Optional.empty();
        }

        // try-with-resources closes the stream even when parsing throws; any exception ends as an
        // empty Optional, which is then cached like any other miss.
        try (Reader reader = new InputStreamReader(resOpt.get().method_14482(), StandardCharsets.UTF_8)) {
            AnimationClip clip = AnimationPoseParser.parseClip(reader, key.animationName());
            // parseClip returns EMPTY instead of throwing when the file has no usable bones, and
            // that case is caught here.
            if (clip.isEmpty()) {
                LOG.debug("Animation clip empty for {}/{}", key.modelId(), key.animationName());
                return Optional.empty();
            }
            LOG.debug("Loaded animation clip {}/{} ({} bones, {}s, {})",
                    key.modelId(), key.animationName(), clip.bones().size(),
                    clip.lengthSeconds(), clip.loop());
            return Optional.of(clip);
        } catch (Exception e) {
            LOG.error("Failed to load animation clip {}/{}: {}", key.modelId(),
                    key.animationName(), e.getMessage(), e);
            return Optional.empty();
        }
    }
}
