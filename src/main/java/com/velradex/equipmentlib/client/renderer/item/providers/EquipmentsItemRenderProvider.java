/*
 * Hands GeckoLib an item renderer only when the item's model file exists; otherwise it returns
 * null. The existence check runs once and its result is cached. The renderer is built lazily on
 * the first successful call, and the same instance is returned afterward.
 */
package com.velradex.equipmentlib.client.renderer.item.providers;

import com.velradex.equipmentlib.client.renderer.item.EquipmentsItemRenderer;

import lombok.NonNull;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_756;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class EquipmentsItemRenderProvider implements GeoRenderProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(EquipmentsItemRenderProvider.class);

    @NotNull
    private final class_2960 identifier;
    private GeoItemRenderer<?> renderer;

    /**
     * Flipped to true before the lookup, so every outcome of the first check, including the early
     * returns, is reused for later calls.
     */
    private boolean resourcesChecked = false;
    private boolean resourcesAvailable = false;

    public EquipmentsItemRenderProvider(@NonNull class_2960 identifier) {
        this.identifier = identifier;
    }

    private boolean checkResourcesAvailable() {
        if (resourcesChecked) {
            return resourcesAvailable;
        }
        resourcesChecked = true;

        try {
            class_310 client = class_310.method_1551();
            // A null client or resource manager returns false without logging, unlike a missing
            // model.
            if (client == null) {
                return false;
            }

            class_3300 resourceManager = client.method_1478();
            if (resourceManager == null) {
                return false;
            }

            // The expected file is geo/item/<path>.geo.json in the identifier's namespace, so the
            // path sword becomes geo/item/sword.geo.json.
            class_2960 modelResource = class_2960.method_60655(
                    identifier.method_12836(),
                    "geo/item/" + identifier.method_12832() + ".geo.json"
            );

            boolean modelExists = resourceManager.method_14486(modelResource).isPresent();

            if (!modelExists) {
                LOGGER.warn("[EquipmentLib] HAND ITEM MODEL NOT FOUND: {} (expected at {})", identifier, modelResource);
                resourcesAvailable = false;
                return false;
            }

            resourcesAvailable = true;
            return true;

        } catch (Exception e) {
            LOGGER.error("[EquipmentLib] Error checking resources for {}: {}", identifier, e.getMessage());
            resourcesAvailable = false;
            return false;
        }
    }

    @Nullable
    @Override
    public class_756 getGeoItemRenderer() {
        // Returns null both when the model is absent and when construction throws.
        if (!checkResourcesAvailable()) {
            return null;
        }

        try {
            if (this.renderer == null) {
                // If construction throws, renderer stays null and a later call tries again,
                // because the cached resource check remains true.
                this.renderer = new EquipmentsItemRenderer(this.identifier);
            }
            return this.renderer;
        } catch (Exception e) {
            LOGGER.error("[EquipmentLib] Error creating renderer for {}: {}", identifier, e.getMessage());
            return null;
        }
    }
}
