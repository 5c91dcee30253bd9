/*
 * Starts the shared host and checks what the mod's entrypoints registered: the creative tab, four
 * resource reload listeners in order, four debug key bindings, an end-of-tick handler and two
 * server-to-client payload types with their receivers. The key check runs one client tick, so it
 * saves and restores the state that press can change.
 */
package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.client.debug.AccessoryFitPayload;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformPayload;
import com.velradex.equipmentlib.client.model.compiled.GeoCompiler;
import com.velradex.equipmentlib.common.registry.ItemRegistry;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class StartTest {
    /** fabric.mod.json entrypoints register the tab, reload listeners, keys, tick handler, payloads and receivers. */
    @Test
    void entrypointsRegisterEverything() {
        var host = TestHost.host();
        assertSame(ItemRegistry.ITEM_GROUP, class_7923.field_44687.method_10223(class_2960.method_60654("equipmentlib:tab")));
        assertEquals("EquipmentLib", ItemRegistry.ITEM_GROUP.displayName().getString());

        // Order is part of the check: armor models, then poses, then clips, then animated
        // textures.
        assertEquals(List.of("equipmentlib:armor_models", "equipmentlib:animation_poses", "equipmentlib:animation_clips",
                        "equipmentlib:animated_textures"),
                ResourceManagerHelper.get(class_3264.field_14188).listeners().stream().map(l -> l.getFabricId().toString()).toList());

        List<class_304> keys = KeyBindingHelper.registered();
        assertEquals(List.of("key.equipmentlib.cycle_rotation_signs", "key.equipmentlib.cycle_uv_mode",
                "key.equipmentlib.cycle_face_order", "key.equipmentlib.hand_pose_debug"), keys.stream().map(class_304::getName).toList());
        // Codes are compared in the same order as the names, tying cycle_rotation_signs to F6
        // through hand_pose_debug to F9.
        assertEquals(List.of(GLFW.GLFW_KEY_F6, GLFW.GLFW_KEY_F7, GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_F9), keys.stream().map(class_304::getCode).toList());
        keys.forEach(k -> assertEquals("category.equipmentlib.debug", k.getCategory()));

        // the tick handler polls the keys: a queued press is consumed by one tick
        int uv = GeoCompiler.UV_MODE;
        try {
            // keys.get(1) is cycle_uv_mode; press queues one press, and after one tick method_1436
            // must return false, so the handler consumed it.
            keys.get(1).press();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(host.client);
            assertFalse(keys.get(1).method_1436());
        } finally {
            // Restored whatever the outcome, since the press can change the shared UV mode and
            // leave lines in chatLines for later tests.
            GeoCompiler.UV_MODE = uv;
            host.player.chatLines.clear();
        }

        var payloads = PayloadTypeRegistry.playS2C();
        assertSame(AccessoryFitPayload.CODEC, payloads.codec(AccessoryFitPayload.ID.id()));
        assertSame(HeadMeshTransformPayload.CODEC, payloads.codec(HeadMeshTransformPayload.ID.id()));
        // The payload id is the channel constant itself.
        assertEquals(HeadMeshTransformPayload.CHANNEL, HeadMeshTransformPayload.ID.id());
        // both channels already have their receiver
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(AccessoryFitPayload.ID, (p, c) -> { }));
        assertFalse(ClientPlayNetworking.registerGlobalReceiver(HeadMeshTransformPayload.ID, (p, c) -> { }));
    }
}
