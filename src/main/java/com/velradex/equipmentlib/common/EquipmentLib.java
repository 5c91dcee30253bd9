package com.velradex.equipmentlib.common;

import com.velradex.equipmentlib.client.debug.AccessoryFitPayload;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformPayload;
import com.velradex.equipmentlib.common.registry.ItemRegistry;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Main entry point. It registers the item group and the two server-to-client payload types whose
 * receivers {@link com.velradex.equipmentlib.client.EquipmentLibClient} registers.
 */
public class EquipmentLib implements ModInitializer {

    /** Namespace of every id, resource and channel of this mod. */
    public static final String MOD_ID = "equipmentlib";

    @Override
    public void onInitialize() {
        ItemRegistry.registry();

        PayloadTypeRegistry.playS2C().register(AccessoryFitPayload.ID, AccessoryFitPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HeadMeshTransformPayload.ID, HeadMeshTransformPayload.CODEC);
    }
}
