/*
 * Decides, on each request, whether a GeckoLib armor renderer replaces the original model. The
 * first call checks whether geo/item/<path>.geo.json exists in the identifier's namespace and
 * caches the answer. When the file exists, one EquipmentsArmorRenderer is built lazily and reused
 * for every entity, and it is prepared with the current entity, stack and slot before each return.
 * A missing resource or a thrown exception makes it fall back to the original model passed in.
 */
package com.velradex.equipmentlib.client.renderer.armor.providers;

import com.velradex.equipmentlib.client.renderer.armor.EquipmentsArmorRenderer;

import lombok.NonNull;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_572;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class EquipmentsArmorItemRenderProvider implements GeoRenderProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(EquipmentsArmorItemRenderProvider.class);

    @NotNull
    private final class_2960 identifier;
    /**
     * Created on the first successful request and shared by all later calls.
     */
    private GeoArmorRenderer<?> renderer;

    /**
     * Set to true before any check runs, so a failed check, including a null client or manager, is
     * never retried and keeps returning false.
     */
    private boolean resourcesChecked = false;
    private boolean resourcesAvailable = false;

    public EquipmentsArmorItemRenderProvider(@NonNull class_2960 identifier) {
        this.identifier = identifier;
    }

    private boolean checkResourcesAvailable() {
        if (resourcesChecked) {
            return resourcesAvailable;
        }
        resourcesChecked = true;
        try {
            class_310 client = class_310.method_1551();
            if (client == null) {
                LOGGER.warn("[EquipmentLib] MinecraftClient is null for: {}", identifier);
                return false;
            }

            class_3300 resourceManager = client.method_1478();
            if (resourceManager == null) {
                LOGGER.warn("[EquipmentLib] ResourceManager is null for: {}", identifier);
                return false;
            }

            String namespace = identifier.method_12836();
            String path = identifier.method_12832();

            class_2960 modelResource = class_2960.method_60655(namespace, "geo/item/" + path + ".geo.json");
            boolean modelExists = resourceManager.method_14486(modelResource).isPresent();

            if (!modelExists) {
                LOGGER.warn("[EquipmentLib] MODEL NOT FOUND: {} (expected at {})", identifier, modelResource);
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

    @Override
    @NotNull
    public <T extends class_1309> class_572<T> getGeoArmorRenderer(T livingEntity, class_1799 itemStack, class_1304 equipmentSlot, class_572<T> original) {
        if (!checkResourcesAvailable()) {
            return original;
        }

        try {
            if (this.renderer == null) {
                this.renderer = new EquipmentsArmorRenderer(this.identifier);
            }

            // Must run before returning, because the single shared renderer is otherwise still set
            // up for whichever entity was prepared last.
            this.renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
            return this.renderer;
        } catch (Exception e) {
            LOGGER.error("[EquipmentLib] Error rendering armor for {}: {}", identifier, e.getMessage());
            return original;
        }
    }
}
