package com.velradex.equipmentlib.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.render.AccessoryRenderBridge;
import com.velradex.equipmentlib.client.render.CpmTransformBridge;
import com.velradex.equipmentlib.client.render.EntityRenderContext;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.common.registry.ItemRegistry;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.FolderResourceManager;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5605;
import net.minecraft.class_5607;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_970;

/**
 * Does the host's part for the mod: starts it from {@code fabric.mod.json}, mounts resource
 * folders, keeps a client, a world and a client player, and renders the player the way the game
 * calls the mixins' handlers. Fabric starts the mod once per process, so there is one driver.
 */
public final class HostDriver {
    private static HostDriver instance;

    public final class_310 client;
    public final class_638 world = new class_638();
    public final class_746 player;
    public final class_591<class_1309> playerModel = playerModel();
    public final class_970<class_1309, class_591<class_1309>, class_591<class_1309>> armorFeature =
            new class_970<>(() -> this.playerModel, playerModel(), playerModel());

    private HostDriver(Path pack, String userName) {
        this.client = new class_310(new FolderResourceManager(List.of(pack)), userName);
        this.player = new class_746(this.world, UUID.nameUUIDFromBytes(userName.getBytes(StandardCharsets.UTF_8)));
        this.client.field_1687 = this.world;
        this.client.field_1724 = this.player;
    }

    /** Starts the mod on first call, with the pack and user given then; later calls return it. */
    public static synchronized HostDriver start(Path pack, String userName) {
        if (instance == null) {
            instance = new HostDriver(pack, userName);
            instance.runEntrypoints();
            instance.reload();
        }
        return instance;
    }

    /** Runs the {@code main}, then the {@code client} entrypoints that fabric.mod.json names. */
    private void runEntrypoints() {
        try (var in = HostDriver.class.getResourceAsStream("/fabric.mod.json")) {
            JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            for (var main : entrypoints.getAsJsonArray("main"))
                ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
            for (var client : entrypoints.getAsJsonArray("client"))
                ((ClientModInitializer) Class.forName(client.getAsString()).getConstructor().newInstance()).onInitializeClient();
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the mod from fabric.mod.json", e);
        }
    }

    /** A resource reload: every registered client reload listener, in order. */
    public void reload() {
        ResourceManagerHelper.get(class_3264.field_14188).reloadAll(this.client.method_1478());
    }

    /** One client tick: the world and the player advance, then the mod's tick handlers run. */
    public void tick() {
        this.world.time++;
        this.player.method_5773();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.client);
    }

    /** Registers a mesh accessory item for {@code modelId} and equips it on the player. */
    public Accessory equip(class_2960 modelId, String startingPose) {
        var item = ItemRegistry.registerItem(modelId, new Accessory(modelId, startingPose));
        ItemRegistry.ITEMS.add(item);
        EquipmentLibAPI.getInstance().addRenderingEquipment(this.player, item);
        return item;
    }

    /**
     * Renders the player once: what LivingEntityRenderer does around the model, with the mixins'
     * handlers where they hook in. Returns vertices per part and texture.
     */
    public Map<String, Integer> renderFrame(float partialTicks) {
        var buffers = new Recorder();
        // The game draws entities into the client's entity buffer source.
        this.client.method_22940().setEntityVertexConsumers(buffers);
        var matrices = new class_4587();
        // The entity frame of LivingEntityRenderer: body yaw, flip into model space, scale, lift.
        var pos = this.player.method_30950(partialTicks);
        matrices.method_46416((float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - this.player.method_43078()));
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
        matrices.method_46416(0.0f, -1.501f, 0.0f);

        // LivingEntityRendererMixin: enter at HEAD of render.
        EntityRenderContext.current().enter(this.player, buffers, this.playerModel, partialTicks);
        try {
            var before = new LinkedHashMap<String, Integer>();
            for (AttachmentTarget target : List.of(AttachmentTarget.HEAD, AttachmentTarget.BODY,
                    AttachmentTarget.RIGHT_ARM, AttachmentTarget.LEFT_ARM,
                    AttachmentTarget.RIGHT_LEG, AttachmentTarget.LEFT_LEG)) {
                class_630 part = target.resolveOuter(this.playerModel);
                before.clear();
                before.putAll(buffers.counts);
                // CpmRedirectModelRendererMixin, at HEAD of the substituted part's render.
                matrices.method_22903();
                try {
                    if (!CpmTransformBridge.apply(part, matrices)) part.method_22703(matrices);
                    AccessoryRenderBridge.render(part, matrices, new Recorder().getBuffer(null), 15728880,
                            class_4608.field_21444, -1);
                } finally {
                    matrices.method_22909();
                }
                buffers.counts.forEach((layer, n) -> {
                    int drawn = n - before.getOrDefault(layer, 0);
                    if (drawn > 0) buffers.perPart.merge(target + " " + layer, drawn, Integer::sum);
                });
            }
            // ArmorFeatureRendererMixin, at HEAD of the armor feature's render.
            for (class_1304 slot : List.of(class_1304.field_6169, class_1304.field_6174,
                    class_1304.field_6172, class_1304.field_6166)) {
                int drawn = buffers.total();
                EquipmentLibAPI.getInstance().renderArmorItem(matrices, buffers, this.player, slot, 15728880,
                        partialTicks, this.armorFeature.invokeGetModel(slot), this.armorFeature);
                if (buffers.total() > drawn) buffers.perPart.merge("ARMOR " + slot, buffers.total() - drawn, Integer::sum);
            }
        } finally {
            // LivingEntityRendererMixin: leave at RETURN of render.
            EntityRenderContext.current().leave();
        }
        this.lastFrame = buffers;
        return buffers.perPart;
    }

    /** The buffers of the last {@link #renderFrame}. */
    public Recorder lastFrame;

    private static class_591<class_1309> playerModel() {
        return new class_591<>(class_5607.method_32110(class_591.method_32028(new class_5605(0.0f), false), 64, 64)
                .method_32109(), false);
    }

    /** The minimal armor item a mod using this library declares: a mesh accessory on the chest. */
    public static final class Accessory extends EquipmentsArmorItem {
        private final String startingPose;

        Accessory(class_2960 id, String startingPose) {
            super(id, class_6880.method_40223(new class_1741()), class_1738.class_8051.CHESTPLATE, new class_1792.class_1793());
            this.startingPose = startingPose;
        }

        @Override
        public String getStartingPoseName() {
            return this.startingPose;
        }

        @Override
        public <T extends class_1309> void renderArmorItem(T entity) {
        }
    }

    /** A vertex consumer provider that records every vertex position per render layer. */
    public static final class Recorder implements class_4597 {
        public final Map<String, Integer> counts = new LinkedHashMap<>();
        public final Map<String, List<float[]>> vertices = new LinkedHashMap<>();
        public final Map<String, Integer> perPart = new LinkedHashMap<>();

        public int total() {
            return this.counts.values().stream().mapToInt(Integer::intValue).sum();
        }

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            String name = String.valueOf(layer);
            var list = this.vertices.computeIfAbsent(name, k -> new ArrayList<>());
            return new class_4588() {
                @Override
                public class_4588 method_22912(float x, float y, float z) {
                    list.add(new float[]{x, y, z});
                    counts.merge(name, 1, Integer::sum);
                    return this;
                }

                @Override public class_4588 method_39415(int argb) { return this; }
                @Override public class_4588 method_22913(float u, float v) { return this; }
                @Override public class_4588 method_22922(int overlay) { return this; }
                @Override public class_4588 method_60803(int light) { return this; }
                @Override public class_4588 method_22914(float x, float y, float z) { return this; }
            };
        }
    }
}
