package com.velradex.equipmentlib.client.model.registry;

import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.compiled.FlatExtruder;
import com.velradex.equipmentlib.client.model.compiled.GeoCompiler;
import com.velradex.equipmentlib.client.model.geo.GeoFile;
import com.velradex.equipmentlib.client.model.geo.GeoJsonParser;
import com.velradex.equipmentlib.client.model.java.JavaItemModelCompiler;
import com.velradex.equipmentlib.client.model.java.JavaItemModelFile;
import com.velradex.equipmentlib.client.model.java.JavaItemModelParser;
import com.velradex.equipmentlib.common.EquipmentLib;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1011;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for compiled humanoid-armour models: lazy load on first access, cache
 * on success, cache <code>Optional.empty()</code> on failure (so we don't
 * hammer the resource manager with the same missing path every frame), and
 * clear on resource reload.
 *
 * <p>For <b>Java-JSON</b> armour the loader resolves the path
 * <code>assets/&lt;namespace&gt;/equipment_armor/&lt;model_id&gt;.json</code>
 * and runs it through {@link JavaItemModelCompiler}. For <b>Bedrock-GEO</b>
 * armour the loader falls back to
 * <code>assets/&lt;namespace&gt;/geo/item/&lt;model_id&gt;.geo.json</code>.
 *
 * @see JavaItemModelCompiler
 * @see GeoCompiler
 */
public final class EquipmentArmorModels {

    /**
     * Slf4j logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(EquipmentArmorModels.class);

    /**
     * Resource-path prefix for Java JSON armour models.
     */
    private static final String JAVA_PREFIX = "equipment_armor/";

    /**
     * Java JSON file extension.
     */
    private static final String JAVA_SUFFIX = ".json";

    /**
     * Bedrock-GEO dir prefix.
     */
    private static final String GEO_PREFIX = "geo/item/";

    /**
     * Bedrock-GEO file extension.
     */
    private static final String GEO_SUFFIX = ".geo.json";

    /**
     * Example: model id "foo:bar" gives texture "foo:textures/item/bar.png".
     */
    private static final String TEXTURE_PREFIX = "textures/item/";

    /**
     * PNG extension for textures.
     */
    private static final String TEXTURE_SUFFIX = ".png";

    /**
     * Replaces the ".png" suffix, giving "foo:textures/item/bar_glowmask.png".
     */
    private static final String GLOWMASK_SUFFIX = "_glowmask.png";

    /**
     * Cache. <code>Optional.empty()</code> means "looked up, not found, don't retry".
     */
    private static final ConcurrentMap<class_2960, Optional<CompiledModel>> CACHE = new ConcurrentHashMap<>();

    /**
     * Whether the glowmask resource exists, keyed by model id and checked once per id.
     */
    private static final ConcurrentMap<class_2960, Boolean> GLOWMASK_CACHE = new ConcurrentHashMap<>();

    /**
     * Derived texture ids, keyed by model id, so the path string is built once.
     */
    private static final ConcurrentMap<class_2960, class_2960> TEXTURE_ID_CACHE = new ConcurrentHashMap<>();

    private static final ConcurrentMap<class_2960, class_2960> GLOWMASK_ID_CACHE = new ConcurrentHashMap<>();

    /**
     * Keyed by texture id, not model id, like GLOWMASK_LAYER_CACHE below.
     */
    private static final ConcurrentMap<class_2960, class_1921> RENDER_LAYER_CACHE = new ConcurrentHashMap<>();

    private static final ConcurrentMap<class_2960, class_1921> GLOWMASK_LAYER_CACHE = new ConcurrentHashMap<>();

    /**
     * Alpha masks keyed by texture id; empty when the texture is missing or unreadable.
     */
    private static final ConcurrentMap<class_2960, Optional<FlatExtruder.AlphaMask>> ALPHA_MASK_CACHE = new ConcurrentHashMap<>();

    /**
     * No public constructor.
     */
    private EquipmentArmorModels() {
    }

    /**
     * Registers a client resource-reload listener that drops every cache of
     * this class as well as {@link SkinLayerModelCache}.
     */
    public static void registerReloadListener() {
        ResourceManagerHelper.get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655(EquipmentLib.MOD_ID, "armor_models");
                    }

                    @Override
                    public void method_14491(@NotNull class_3300 manager) {
                        // The logged count covers only CACHE, not the other maps.
                        int wasCached = CACHE.size();
                        CACHE.clear();
                        GLOWMASK_CACHE.clear();
                        TEXTURE_ID_CACHE.clear();
                        GLOWMASK_ID_CACHE.clear();
                        RENDER_LAYER_CACHE.clear();
                        GLOWMASK_LAYER_CACHE.clear();
                        ALPHA_MASK_CACHE.clear();
                        // Only the reload path clears SkinLayerModelCache; clearCache() below
                        // leaves it untouched.
                        SkinLayerModelCache.clearCache();
                        LOG.info("Resource reload — armor model cache invalidated ({} entries dropped)", wasCached);
                    }
                });
    }

    /**
     * Resolve a {@link CompiledModel} by id. Returns {@link Optional#empty()}
     * when neither a Java JSON nor a Bedrock GEO file is found, or when the
     * file fails to parse (logged at <code>error</code> level).
     *
     * @param modelId the model id; its <code>namespace</code> +
     *                <code>path</code> drive the file lookups.
     * @return the compiled model, or {@link Optional#empty()} when none was found.
     * @throws NullPointerException when <code>modelId</code> is <code>null</code>.
     */
    @NotNull
    public static Optional<CompiledModel> get(@NotNull class_2960 modelId) {
        // A failed or missing model is cached as empty, so it is not looked up or logged again
        // until reload or clearCache().
        return CACHE.computeIfAbsent(modelId, EquipmentArmorModels::load);
    }

    /**
     * Manual cache clear hook; the resource-reload listener above is the usual
     * trigger.
     */
    public static void clearCache() {
        int wasCached = CACHE.size();
        CACHE.clear();
        GLOWMASK_CACHE.clear();
        TEXTURE_ID_CACHE.clear();
        GLOWMASK_ID_CACHE.clear();
        RENDER_LAYER_CACHE.clear();
        GLOWMASK_LAYER_CACHE.clear();
        ALPHA_MASK_CACHE.clear();
        LOG.info("Armor model cache manually cleared ({} entries dropped)", wasCached);
    }

    @NotNull
    public static class_2960 texture(@NotNull class_2960 modelId) {
        return TEXTURE_ID_CACHE.computeIfAbsent(modelId,
                id -> class_2960.method_60655(id.method_12836(), TEXTURE_PREFIX + id.method_12832() + TEXTURE_SUFFIX));
    }

    @NotNull
    public static class_2960 glowmask(@NotNull class_2960 modelId) {
        return GLOWMASK_ID_CACHE.computeIfAbsent(modelId,
                id -> class_2960.method_60655(id.method_12836(), TEXTURE_PREFIX + id.method_12832() + GLOWMASK_SUFFIX));
    }

    @NotNull
    public static class_1921 armorRenderLayer(@NotNull class_2960 texture) {
        return RENDER_LAYER_CACHE.computeIfAbsent(texture, class_1921::method_25448);
    }

    @NotNull
    public static class_1921 glowmaskRenderLayer(@NotNull class_2960 texture) {
        return GLOWMASK_LAYER_CACHE.computeIfAbsent(texture, class_1921::method_23026);
    }

    public static boolean hasGlowmask(@NotNull class_2960 modelId) {
        // The existence check runs once per model id, so a glowmask added later is not seen until
        // the cache is cleared. glowmask(id) also fills GLOWMASK_ID_CACHE from inside this
        // computation; that is a different map.
        return GLOWMASK_CACHE.computeIfAbsent(modelId,
                id -> class_310.method_1551().method_1478().method_14486(glowmask(id)).isPresent());
    }

    /**
     * The texture's alpha channel, read once per texture; {@code null} when there is no texture.
     */
    @Nullable
    public static FlatExtruder.AlphaMask alphaMask(@NotNull class_2960 texture) {
        return ALPHA_MASK_CACHE.computeIfAbsent(texture, id -> {
            final Optional<class_3298> res = class_310.method_1551().method_1478().method_14486(id);
            if (res.isEmpty()) return Optional.empty();
            try (InputStream in = res.get().method_14482(); class_1011 image = class_1011.method_4309(in)) {
                final int w = image.method_4307(), h = image.method_4323();
                final byte[] alpha = new byte[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        alpha[y * w + x] = (byte) (image.method_4315(x, y) >>> 24);
                return Optional.of(new FlatExtruder.AlphaMask(w, h, alpha));
            } catch (Exception e) {
                LOG.error("Failed to read alpha mask {}: {}", id, e.getMessage());
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Resolve a {@link CompiledModel} by id, dispatching to the correct
     * parser/compiler pipeline based on which file format the resource manager
     * can find.
     *
     * <p><b>Lookup order:</b>
     * <ol>
     *   <li><code>assets/&lt;namespace&gt;/equipment_armor/&lt;path&gt;.json</code>
     *       → {@link JavaItemModelParser} + {@link JavaItemModelCompiler}.</li>
     *   <li><code>assets/&lt;namespace&gt;/geo/item/&lt;path&gt;.geo.json</code>
     *       → {@link GeoJsonParser} + {@link GeoCompiler}.</li>
     * </ol>
     *
     * @param modelId model id (namespace + path).
     * @return compiled model, or {@link Optional#empty()} when not found.
     */
    @NotNull
    private static Optional<CompiledModel> load(@NotNull class_2960 modelId) {
        // Example: "foo:bar" gives "foo:equipment_armor/bar.json".
        final class_2960 javaPath = class_2960.method_60655(
                modelId.method_12836(), JAVA_PREFIX + modelId.method_12832() + JAVA_SUFFIX);

        final Optional<class_3298> javaResOpt = class_310.method_1551().method_1478().method_14486(javaPath);
        // The Java file takes precedence. If it exists but fails to compile, the result is empty
        // and the GEO file is never tried.
        if (javaResOpt.isPresent()) {
            try (Reader reader = new InputStreamReader(javaResOpt.get().method_14482(), StandardCharsets.UTF_8)) {
                final JavaItemModelFile.Root root = JavaItemModelParser.parse(reader);
                final CompiledModel model = JavaItemModelCompiler.compile(root);
                LOG.debug("Compiled java item model {} ({} bones)", modelId, model.bones().size());
                return Optional.of(model);
            } catch (Exception e) {
                LOG.error("Failed to compile java item model {}: {}", modelId, e.getMessage(), e);
                return Optional.empty();
            }
        }

        // Example: "foo:bar" gives "foo:geo/item/bar.geo.json".
        final class_2960 geoPath = class_2960.method_60655(
                modelId.method_12836(), GEO_PREFIX + modelId.method_12832() + GEO_SUFFIX);

        final Optional<class_3298> geoResOpt = class_310.method_1551().method_1478().method_14486(geoPath);
        if (geoResOpt.isEmpty()) {
            // The result is cached, so this warning appears once per model id.
            LOG.warn("Armor model not found: {} (tried {} and {})", modelId, javaPath, geoPath);
            return Optional.empty();
        }

        try (Reader reader = new InputStreamReader(geoResOpt.get().method_14482(), StandardCharsets.UTF_8)) {
            final GeoFile.Root root = GeoJsonParser.parse(reader);
            final CompiledModel model = GeoCompiler.compile(root);
            LOG.debug("Compiled bedrock geo model {} ({} bones)", modelId, model.bones().size());
            return Optional.of(model);
        } catch (Exception e) {
            LOG.error("Failed to compile bedrock geo model {}: {}", modelId, e.getMessage(), e);
            return Optional.empty();
        }
    }
}
