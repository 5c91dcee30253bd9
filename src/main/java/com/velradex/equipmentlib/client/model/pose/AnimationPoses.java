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
 * Loads + caches {@link AnimationPose} data from JSON files parsed by
 * {@link AnimationPoseParser}. Files are looked up at:
 * <pre>
 *   assets/&lt;namespace&gt;/animations/item/&lt;id&gt;.animation.json
 * </pre>
 *
 * <p>The path is derived from the model ID; a single JSON can hold multiple
 * animations, selected by name.
 *
 * <p><b>Resource-reload safe:</b> the cache is cleared by a
 * {@link SimpleSynchronousResourceReloadListener} attached during
 * {@link #registerReloadListener()}.
 *
 * @see AnimationPoseParser
 * @see AnimationPose
 */
public final class AnimationPoses {

    /**
     * Slf4j logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AnimationPoses.class);

    /**
     * Resource-path prefix for item animation files.
     */
    private static final String ANIMATION_PREFIX = "animations/item/";

    /**
     * Animation file extension.
     */
    private static final String ANIMATION_SUFFIX = ".animation.json";

    /**
     * No public constructor.
     */
    private AnimationPoses() {
    }

    /**
     * Cache key: a model + an animation-name pair.
     *
     * @param modelId       model id
     * @param animationName animation name (e.g. {@code idle})
     */
    public record Key(@NotNull class_2960 modelId, @NotNull String animationName) {
    }

    /**
     * Cache. We store {@link Optional#empty()} for "looked up, not found" so a
     * missing file doesn't trigger a fresh resource lookup on every call.
     */
    private static final ConcurrentMap<Key, Optional<AnimationPose>> CACHE = new ConcurrentHashMap<>();

    /**
     * Wire up Fabric's client resource-reload event to drop the cache.
     */
    public static void registerReloadListener() {
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // Keep this id different from other listeners' ids, such as
                        // "armor_models".
                        return class_2960.method_60655(EquipmentLib.MOD_ID, "animation_poses");
                    }

                    @Override
                    public void method_14491(@NotNull class_3300 manager) {
                        // Size is read before clear, so entries added concurrently in between make
                        // the logged count approximate.
                        int wasCached = CACHE.size();
                        CACHE.clear();
                        LOG.info("Resource reload — animation pose cache invalidated ({} entries dropped)", wasCached);
                    }
                });
    }

    /**
     * Resolve a pose by (model id, animation name). Returns
     * {@link Optional#empty()} when the animation file is missing, fails to
     * load, or yields no bones for that name. Cached after the first lookup.
     *
     * @param modelId       model id
     * @param animationName animation name inside the JSON
     * @return pose, or {@link Optional#empty()} when not found.
     */
    @NotNull
    public static Optional<AnimationPose> get(
            @NotNull class_2960 modelId,
            @NotNull String animationName
    ) {
        // Keys compare by both model id and name, so each animation name of the same model gets
        // its own entry and parses the file again.
        final Key key = new Key(modelId, animationName);
        // Both found and empty results are stored, so a missing, empty or unparseable file is not
        // read again until reload or clearCache(). ConcurrentHashMap runs load at most once per
        // key, and other callers for that key wait for it, so load must never touch CACHE itself.
        return CACHE.computeIfAbsent(key, AnimationPoses::load);
    }

    /**
     * Manual cache clear hook.
     */
    public static void clearCache() {
        final int wasCached = CACHE.size();
        CACHE.clear();
        LOG.info("Animation pose cache manually cleared ({} entries dropped)", wasCached);
    }

    @NotNull
    private static Optional<AnimationPose> load(@NotNull Key key) {
        // Example: model id "foo:bar" gives "foo:animations/item/bar.animation.json".
        final class_2960 animPath = class_2960.method_60655(
                key.modelId().method_12836(),
                ANIMATION_PREFIX + key.modelId().method_12832() + ANIMATION_SUFFIX
        );
        final Optional<class_3298> resOpt = class_310.method_1551().method_1478().method_14486(animPath);
        if (resOpt.isEmpty()) {
            LOG.debug("Animation pose file not found: {}", animPath);
            return Optional.empty();
        }
        // try-with-resources closes the stream even when parsing throws.
        try (Reader reader = new InputStreamReader(resOpt.get().method_14482(), StandardCharsets.UTF_8)) {
            AnimationPose pose = AnimationPoseParser.parse(reader, key.animationName());
            // A pose with no bones counts as not found and is cached as empty like a missing file.
            if (pose.bones().isEmpty()) {
                LOG.debug("Animation pose empty for {}/{}", key.modelId(), key.animationName());
                return Optional.empty();
            }
            LOG.debug("Loaded animation pose {}/{} ({} bones)", key.modelId(), key.animationName(), pose.bones().size());
            return Optional.of(pose);
        } catch (Exception e) {
            LOG.error("Failed to load animation pose {}/{}: {}", key.modelId(), key.animationName(), e.getMessage(), e);
            return Optional.empty();
        }
    }
}
