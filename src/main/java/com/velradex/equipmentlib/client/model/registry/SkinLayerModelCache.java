/*
 * Builds one model per dilation value and keeps it in a map, so repeat requests with the same
 * value reuse the same instance; EquipmentArmorModels' reload listener calls clearCache so models
 * are rebuilt afterwards.
 */
package com.velradex.equipmentlib.client.model.registry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.NotNull;

public final class SkinLayerModelCache {

    /**
     * Keyed by exact boxed float value, so nearly equal dilations such as 0.5f and 0.50001f each
     * get their own entry.
     */
    private static final ConcurrentMap<Float, class_591<?>> CACHE = new ConcurrentHashMap<>();

    private SkinLayerModelCache() {
    }

    @NotNull
    public static class_591<?> get(float dilation) {
        return CACHE.computeIfAbsent(dilation, SkinLayerModelCache::build);
    }

    private static class_591<?> build(float dilation) {
        final class_5609 data = class_591.method_32028(new class_5605(dilation), false);
        final class_630 root = class_5607.method_32110(data, 64, 64).method_32109();
        return new class_591<>(root, false);
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
