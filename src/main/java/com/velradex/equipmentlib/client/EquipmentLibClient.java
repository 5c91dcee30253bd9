/*
 * Client-side setup that wires the library's client services together once at start-up. It
 * registers four resource reload listeners, two network receivers that pass each incoming snapshot
 * to its store, and four debug key bindings, then hooks one end-of-tick callback. That callback
 * advances animated textures from the world clock. It also turns debug key presses into changes of
 * the static modes in GeoCompiler, and clears the armor model cache after every change so that
 * models compiled under the old mode are not reused. The last key opens the hand pose screen.
 */
package com.velradex.equipmentlib.client;

import com.velradex.equipmentlib.client.debug.AccessoryFitPayload;
import com.velradex.equipmentlib.client.debug.AccessoryFitStore;
import com.velradex.equipmentlib.client.debug.HandPoseDebugScreen;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformPayload;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformStore;
import com.velradex.equipmentlib.client.model.compiled.GeoCompiler;
import com.velradex.equipmentlib.client.model.pose.AnimationClips;
import com.velradex.equipmentlib.client.model.pose.AnimationPoses;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.model.texture.AnimatedTextures;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. It registers the reload listeners, the receivers of the accessory-fit and
 * head-mesh snapshots and four debug keys, then on every client tick advances animated textures
 * and handles the debug keys.
 */
public class EquipmentLibClient implements ClientModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(EquipmentLibClient.class);

    @Override
    public void onInitializeClient() {
        EquipmentArmorModels.registerReloadListener();
        AnimationPoses.registerReloadListener();
        AnimationClips.registerReloadListener();
        AnimatedTextures.registerReloadListener();

        // The payload types are registered by EquipmentLib; each snapshot goes to its store.
        ClientPlayNetworking.registerGlobalReceiver(AccessoryFitPayload.ID,
                (payload, context) -> AccessoryFitStore.apply(payload.data()));
        ClientPlayNetworking.registerGlobalReceiver(HeadMeshTransformPayload.ID,
                (payload, context) -> HeadMeshTransformStore.apply(payload.data()));

        // The four bindings share one category and are kept as locals so the tick lambda below can
        // poll them. F6 to F9 are only the default keys.
        final class_304 rotationSignsKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.equipmentlib.cycle_rotation_signs",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_F6,
                        "category.equipmentlib.debug"
                )
        );
        final class_304 uvModeKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.equipmentlib.cycle_uv_mode",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_F7,
                        "category.equipmentlib.debug"
                )
        );
        final class_304 cycleFaceOrderKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.equipmentlib.cycle_face_order",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_F8,
                        "category.equipmentlib.debug"
                )
        );

        final class_304 handPoseDebugKey = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.equipmentlib.hand_pose_debug",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_F9,
                        "category.equipmentlib.debug"
                )
        );

        // Runs once per client tick, after the tick's own work.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no world loaded there is no world time to drive textures, so texture animation
            // pauses until a world is joined.
            if (client.field_1687 != null) {
                AnimatedTextures.tickAll(client.field_1687.method_8510());
            }

            // Debug keys only work for one specific user; everyone else just has the presses drained
            if (!"DevPlayer".equalsIgnoreCase(client.method_1548().method_1676())) {
                // Each poll consumes one queued press and returns false once none are left, so
                // these empty loops throw away every press made by other players instead of acting
                // on it.
                while (rotationSignsKey.method_1436()) { }
                while (uvModeKey.method_1436()) { }
                while (cycleFaceOrderKey.method_1436()) { }
                while (handPoseDebugKey.method_1436()) { }
                return;
            }

            // A loop rather than a single test handles several presses within one tick. Each press
            // advances the mode by one and wraps back to 0 at FACE_ORDER_MODE_COUNT.
            while (cycleFaceOrderKey.method_1436()) {
                GeoCompiler.FACE_ORDER_MODE = (GeoCompiler.FACE_ORDER_MODE + 1) % GeoCompiler.FACE_ORDER_MODE_COUNT;
                EquipmentArmorModels.clearCache();
                final String name;
                // Only modes 0 to 3 have names; any higher mode the count allows is shown as ?.
                switch (GeoCompiler.FACE_ORDER_MODE) {
                    case 0:
                        name = "legacy";
                        break;
                    case 1:
                        name = "canonical";
                        break;
                    case 2:
                        name = "canonical + WE-swap";
                        break;
                    case 3:
                        name = "canonical + NS-swap";
                        break;
                    default:
                        name = "?";
                        break;
                }
                final String msg = "FACE_ORDER_MODE = " + GeoCompiler.FACE_ORDER_MODE + " (" + name + ")";
                LOG.info(msg);
                // The player is null when no world is joined, and then the message only reaches
                // the log. Passing false sends it to chat rather than the action bar.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            }

            while (rotationSignsKey.method_1436()) {
                // Eight modes cover every sign combination of three axes, one bit each: bit 0 is
                // X, bit 1 is Y and bit 2 is Z, and a set bit means plus. For example, mode 5,
                // binary 101, reads X=+, Y=-, Z=+, and the next press after mode 7 wraps to 0, all
                // minus.
                GeoCompiler.ROTATION_SIGN_MODE = (GeoCompiler.ROTATION_SIGN_MODE + 1) % 8;
                EquipmentArmorModels.clearCache();
                final int m = GeoCompiler.ROTATION_SIGN_MODE;
                final String sx = ((m & 1) != 0) ? "+" : "-";
                final String sy = ((m & 2) != 0) ? "+" : "-";
                final String sz = ((m & 4) != 0) ? "+" : "-";
                final String msg = "rotation signs: X=" + sx + ", Y=" + sy + ", Z=" + sz + " (mode " + m + ")";
                LOG.info(msg);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            }

            // UV modes cycle the same way, wrapping at UV_MODE_COUNT, and the message prints only
            // the number.
            while (uvModeKey.method_1436()) {
                GeoCompiler.UV_MODE = (GeoCompiler.UV_MODE + 1) % GeoCompiler.UV_MODE_COUNT;
                EquipmentArmorModels.clearCache();
                final String msg = "UV_MODE = " + GeoCompiler.UV_MODE;
                LOG.info(msg);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            }

            // Each press opens a fresh screen, so several presses in one tick replace one another
            // and leave the last screen shown.
            while (handPoseDebugKey.method_1436()) {
                client.method_1507(new HandPoseDebugScreen());
            }
        });
    }

}
