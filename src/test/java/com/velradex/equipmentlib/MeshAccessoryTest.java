/*
 * Shared fixture and tests for mesh accessories drawn on the player's parts: wear gives an Acc to
 * the API, frame renders one host frame at partial ticks 1, part cuts one part's vertices for a
 * layer out of the recorded frame and maps them back into model-frame pixels, and shifted and same
 * compare such lists. FittedArmorTest and ItemDisplayTest import these statics and call reset, so
 * the host, the ITEMS cache and the transform stores are state shared across all three classes.
 * reset clears API equipment, stored transforms and the emote, puts the host player back as the
 * client's player and sets body yaw 0, which model() assumes.
 */
package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.accessoryfit.FitSnapshot;
import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;
import com.velradex.equipmentlib.client.debug.AccessoryFitStore;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformStore;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.common.registry.ItemRegistry;
import com.velradex.equipmentlib.example.HostDriver;
import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import java.util.*;
import net.minecraft.*;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.*;

/** Mesh accessories drawn on the player's parts through the render bridge, as the hooks drive it. */
class MeshAccessoryTest {
    /**
     * One host for the whole JVM; every test reads its last recorded frame.
     */
    static final HostDriver host = TestHost.host();
    static final List<String> PARTS = List.of("HEAD", "BODY", "RIGHT_ARM", "LEFT_ARM", "RIGHT_LEG", "LEFT_LEG");
    /**
     * The same Acc instance comes back for an id on later calls, so each wear overwrites the pose
     * set by the previous one.
     */
    static final Map<String, Acc> ITEMS = new HashMap<>();
    static final String BITS = layer("t3_bits"), GLOW = "eyes[equipmentlib:textures/item/t3_bits_glowmask.png]";
    /**
     * An x translation of 0.25 with scale 1, which shows up as a 4-pixel shift in x.
     */
    static final Transform RIGHT = new Transform(0.25f, 0, 0, 0, 0, 0, 1);

    /** The armor item a library user declares for a mesh model; pose, skin layer and dilation are settable. */
    static final class Acc extends EquipmentsArmorItem {
        String pose;
        boolean skin;
        float dilation = 0.5f;

        Acc(String model) {
            // Every Acc is a chestplate whose id is the model name under the equipmentlib
            // namespace, whatever id it is registered under; item("t3:sigareta_4", "t3_duo") gives
            // equipmentlib:t3_duo registered as t3:sigareta_4.
            super(id(model), class_6880.method_40223(new class_1741()), class_1738.class_8051.CHESTPLATE, new class_1792.class_1793());
        }

        @Override public String getStartingPoseName() { return pose; }
        @Override public boolean isSkinLayer() { return skin; }
        @Override public float getSkinDilation() { return dilation; }
        @Override public <T extends class_1309> void renderArmorItem(T entity) { }
    }

    static class_2960 id(String path) {
        return class_2960.method_60655("equipmentlib", path);
    }

    /** The item registered (once per JVM) under {@code itemId} for {@code model}. */
    static Acc item(String itemId, String model) {
        return ITEMS.computeIfAbsent(itemId, k -> ItemRegistry.registerItem(class_2960.method_60654(k), new Acc(model)));
    }

    static Acc wear(Acc item, String pose) {
        // The pose is set before the item is added; null means no starting pose, and wearing the
        // same item again just changes its pose.
        item.pose = pose;
        EquipmentLibAPI.getInstance().addRenderingEquipment(host.player, item);
        return item;
    }

    static Acc wear(String model, String pose) {
        return wear(item("equipmentlib:" + model, model), pose);
    }

    static String layer(String texture) {
        return "armor_cutout_no_cull[equipmentlib:textures/item/" + texture + ".png]";
    }

    static Map<String, Integer> frame() {
        return host.renderFrame(1f);
    }

    /** The vertices one part drew into a layer in the last frame, in the player's model frame (pixels). */
    static List<float[]> part(String part, String layer) {
        // A layer's vertices are stored part after part in PARTS order, and perPart gives each
        // part's count; if HEAD drew 8 and BODY 8, BODY's vertices are indices 8 to 15.
        var all = host.lastFrame.vertices.getOrDefault(layer, List.of());
        int start = 0;
        for (String p : PARTS) {
            int n = host.lastFrame.perPart.getOrDefault(p + " " + layer, 0);
            if (p.equals(part)) return all.subList(start, start + n).stream().map(MeshAccessoryTest::model).toList();
            start += n;
        }
        // Reached only for a name not in PARTS.
        throw new IllegalArgumentException(part);
    }

    /** A world position back into the model frame (body yaw 0, partial ticks 1), in pixels. */
    static float[] model(float[] w) {
        var pos = host.player.method_19538();
        // 16 / 0.9375 ≈ 17.07 pixels per block; y is measured downward from 16 × 1.501 ≈ 24.02
        // pixels above the feet and z is negated, which holds only at body yaw 0.
        float s = 16f / 0.9375f;
        return new float[]{(float) (w[0] - pos.field_1352) * s, 16 * 1.501f - (float) (w[1] - pos.field_1351) * s,
                -(float) (w[2] - pos.field_1350) * s};
    }

    /** Asserts every vertex of {@code after} is its counterpart in {@code before} moved by (dx, dy, dz) pixels. */
    static void shifted(List<float[]> before, List<float[]> after, float dx, float dy, float dz) {
        assertEquals(before.size(), after.size());
        // An empty list would make the loop prove nothing, so it fails here.
        assertFalse(before.isEmpty());
        for (int i = 0; i < before.size(); i++) {
            float[] b = before.get(i);
            // The 2e-3 pixel tolerance absorbs float rounding through the world-to-model
            // conversion.
            assertArrayEquals(new float[]{b[0] + dx, b[1] + dy, b[2] + dz}, after.get(i), 2e-3f);
        }
    }

    static boolean same(List<float[]> a, List<float[]> b) {
        // Lists of different length differ; two empty lists count as the same.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            for (int k = 0; k < 3; k++) if (Math.abs(a.get(i)[k] - b.get(i)[k]) > 2e-3f) return false;
        return true;
    }

    /**
     * An active processor bending the named part by amount with the bend axis at 0, installed on
     * the shared player model; it is returned so a test can deactivate it or set another bend.
     */
    static AnimationProcessor emote(String part, float amount) {
        var p = new AnimationProcessor();
        p.setActive(true);
        p.setBend(part, 0f, amount);
        host.playerModel.getEmoteSupplier().set(p);
        return p;
    }

    /** Snapshot bytes with one fitting entry for {@code subject}. */
    static byte[] fit(UUID subject, String model, byte[] item, double... values) throws Exception {
        // The entry key is fixed, which is why seenKeys assertions expect "fit_" followed by the
        // repeated pair; values run translation x, y, z, three rotations in degrees, then scale.
        return new FitSnapshot(subject, List.of(new FitSnapshot.Entry(model, "fit_" + "ab".repeat(16), values, item))).encode();
    }

    static UUID me() {
        return host.player.method_5667();
    }

    @BeforeEach
    @AfterEach
    void reset() {
        EquipmentLibAPI.getInstance().clearAll();
        AccessoryTransformStore.reset();
        host.playerModel.getEmoteSupplier().set(null);
        // headMeshKeyIsNotedOnlyForTheClientsOwnPlayer swaps the client's player, so it is put
        // back here.
        host.client.field_1724 = host.player;
        // model() converts positions assuming body yaw 0.
        host.player.field_6283 = 0;
    }

    @Test
    void bonesDrawOnlyOnTheirPartsOnceEachWithGlowmaskPass() {
        wear("t3_bits", null);
        // Two bones on the left arm still draw the accessory once there (2 faces per cube); the right-arm
        // bone under the ring draws on the right arm alone.
        assertEquals(Map.of("HEAD " + BITS, 8, "BODY " + BITS, 8, "LEFT_ARM " + BITS, 16, "RIGHT_ARM " + BITS, 8,
                "HEAD " + GLOW, 8, "BODY " + GLOW, 8, "LEFT_ARM " + GLOW, 16, "RIGHT_ARM " + GLOW, 8), frame());
        // Every left-arm vertex lies between 4 and 8 pixels in x, i.e. on the left arm's side of
        // the body.
        for (float[] v : part("LEFT_ARM", BITS)) assertTrue(v[0] > 3.99f && v[0] < 8.01f, Arrays.toString(v));
        // The glowmask pass repeats the same geometry, vertex for vertex, in its own layer.
        for (String p : List.of("HEAD", "BODY", "LEFT_ARM")) assertTrue(same(part(p, BITS), part(p, GLOW)), p);
    }

    @Test
    void startingPoseAndLoopingClipMoveTheBone() {
        wear("t3_bits", null);
        frame();
        var arm = part("LEFT_ARM", BITS);
        var body = part("BODY", BITS);
        wear("t3_bits", "lift");
        frame();
        // The "lift" pose raises the left-arm bone 4 pixels (model y grows downward) and leaves
        // the body bone where it was.
        shifted(arm, part("LEFT_ARM", BITS), 0, -4, 0);
        shifted(body, part("BODY", BITS), 0, 0, 0);
        // "wave" loops over 2 s: 8 px up at 1 s, back down at 2 s (20 ticks a second).
        wear("t3_bits", "wave");
        // Worked: at age 57 this gives (1 + 1) × 40 + 19 = 99; with frame()'s partial tick of 1
        // that is 100 ticks, 20 ticks (1 s) into the 40-tick loop, and 20 ticks later the loop is
        // back at its start.
        int age = (host.player.field_6012 / 40 + 1) * 40 + 19;
        host.player.field_6012 = age;
        frame();
        shifted(arm, part("LEFT_ARM", BITS), 0, -8, 0);
        host.player.field_6012 = age + 20;
        frame();
        shifted(arm, part("LEFT_ARM", BITS), 0, 0, 0);
    }

    @Test
    void headDisplayDrawsOnePassPerTexture() {
        wear("t3_duo", "head");
        // With the head pose each texture is its own head pass of one quad, and the two quads sit
        // in different places.
        assertEquals(Map.of("HEAD " + layer("t3_a"), 4, "HEAD " + layer("t3_b"), 4), frame());
        assertFalse(same(part("HEAD", layer("t3_a")), part("HEAD", layer("t3_b"))));
        // Without the head pose the same model is walked on the head part in its own texture.
        wear("t3_duo", null);
        // Without the pose the whole model draws as one head pass of two quads in the model's own
        // texture.
        assertEquals(Map.of("HEAD " + layer("t3_duo"), 8), frame());
    }

    @Test
    void activeEmoteShearsBendableBonesOnly() {
        wear("t3_bits", null);
        frame();
        var body = part("BODY", BITS);
        var head = part("HEAD", BITS);
        // The emote is installed and then deactivated, so the processor is present but not active.
        emote("body", 0.8f).setActive(false);
        frame();
        assertTrue(same(body, part("BODY", BITS)), "an inactive emote bends nothing");
        emote("body", 0.8f);
        frame();
        assertFalse(same(body, part("BODY", BITS)));
        // The head bone is not bendable by the body emote, so it stays put while the body bone
        // shears.
        assertTrue(same(head, part("HEAD", BITS)));
    }

    @Test
    void headMeshCorrectionMovesHeadDisplaysAndNotesKeys() {
        // One head display per texture (t3_duo) and one with a single texture (the sample crown).
        wear("t3_duo", "head");
        // Registered as equipmentlib:t3_crown with model "crown", so its head pass uses the crown
        // texture.
        wear(item("equipmentlib:t3_crown", "crown"), "head");
        frame();
        var duo = part("HEAD", layer("t3_a"));
        var crown = part("HEAD", layer("crown"));
        // The server snapshot is keyed by "mesh_" plus the registered item path, and RIGHT moves
        // each display 4 pixels in x.
        HeadMeshTransformStore.replaceServerSnapshot(me(), Map.of("mesh_t3_duo", RIGHT, "mesh_t3_crown", RIGHT));
        frame();
        shifted(duo, part("HEAD", layer("t3_a")), 4, 0, 0);
        shifted(crown, part("HEAD", layer("crown")), 4, 0, 0);
        // Drawing with the client's own player notes both keys for the transform store.
        assertTrue(AccessoryTransformStore.seenKeys().containsAll(List.of("mesh_t3_duo", "mesh_t3_crown")));
    }

    @Test
    void headMeshKeyIsTheRegisteredItemPathElseTheModelPath() {
        var alias = wear(item("equipmentlib:t3_alias", "t3_duo"), "head");
        frame();
        var before = part("HEAD", layer("t3_a"));
        HeadMeshTransformStore.replaceServerSnapshot(me(), Map.of("mesh_t3_duo", RIGHT));
        frame();
        // The model path is not the key for an item registered under another path, so nothing
        // moves.
        shifted(before, part("HEAD", layer("t3_a")), 0, 0, 0);
        HeadMeshTransformStore.replaceServerSnapshot(me(), Map.of("mesh_t3_alias", RIGHT));
        frame();
        shifted(before, part("HEAD", layer("t3_a")), 4, 0, 0);
        // Never registered: the key falls back to the model path.
        EquipmentLibAPI.getInstance().removeRenderingEquipment(host.player, alias);
        var loose = new Acc("t3_duo");
        wear(loose, "head");
        HeadMeshTransformStore.replaceServerSnapshot(me(), Map.of("mesh_t3_duo", RIGHT));
        frame();
        // The unregistered item uses the same model, so its vertices match the alias's baseline
        // plus the 4-pixel correction.
        shifted(before, part("HEAD", layer("t3_a")), 4, 0, 0);
        // A listed adjustable key takes the head display without the head pose.
        EquipmentLibAPI.getInstance().clearAll();
        wear(item("t3:sigareta_4", "t3_duo"), null);
        // Only head keys appear, one pass per texture, even though no pose was given.
        assertEquals(Set.of("HEAD " + layer("t3_a"), "HEAD " + layer("t3_b")), frame().keySet());
    }

    @Test
    void headMeshKeyIsNotedOnlyForTheClientsOwnPlayer() {
        wear(item("equipmentlib:t3_other", "t3_duo"), "head");
        // A new player with a random UUID becomes the client's player, so host.player is no longer
        // the client's own.
        host.client.field_1724 = new class_746(host.world, UUID.randomUUID());
        frame();
        var before = part("HEAD", layer("t3_a"));
        HeadMeshTransformStore.replaceServerSnapshot(me(), Map.of("mesh_t3_other", RIGHT));
        frame();
        // The correction still applies, since the snapshot is for host.player's UUID; only the
        // noting of the key is limited to the client's own player.
        shifted(before, part("HEAD", layer("t3_a")), 4, 0, 0);
        assertFalse(AccessoryTransformStore.seenKeys().contains("mesh_t3_other"));
    }

    @Test
    void fitMovesMeshAccessoryOnEveryPartTranslateRotateScale() throws Exception {
        wear("t3_bits", null);
        frame();
        Map<String, List<float[]>> before = new HashMap<>();
        for (String p : List.of("HEAD", "BODY", "LEFT_ARM")) before.put(p, part(p, BITS));
        // Translate 0.25 in x, rotate 90° about X and 90° about Y, scale 2.
        AccessoryFitStore.apply(fit(me(), "mesh_t3_bits", new byte[0], 0.25, 0, 0, 90, 90, 0, 2));
        frame();
        var q = new Quaternionf().rotationX((float) Math.toRadians(90)).rotateY((float) Math.toRadians(90));
        for (String p : before.keySet()) {
            // Left-arm vertices are expected to turn about the arm pivot (5, 2, 0); head and body
            // ones about the origin.
            Vector3f pivot = p.equals("LEFT_ARM") ? new Vector3f(5, 2, 0) : new Vector3f();
            var after = part(p, BITS);
            for (int i = 0; i < after.size(); i++) {
                float[] b = before.get(p).get(i);
                // Worked: a vertex at the pivot stays at the pivot through scale and rotation and
                // ends 4 pixels further in x.
                var e = q.transform(new Vector3f(b[0], b[1], b[2]).sub(pivot).mul(2)).add(pivot).add(4, 0, 0);
                assertArrayEquals(new float[]{e.x, e.y, e.z}, after.get(i), 2e-3f, p);
            }
        }
    }

    @Test
    void fitAppliesOnlyToItsSubjectAndModelAndSurvivesBadSnapshots() throws Exception {
        wear("t3_bits", null);
        frame();
        var before = part("HEAD", BITS);
        AccessoryFitStore.apply(fit(UUID.randomUUID(), "mesh_t3_bits", new byte[0], 0.25, 0, 0, 0, 0, 0, 1));
        // A fit for another subject and one for another model must both leave this accessory
        // unmoved.
        AccessoryFitStore.apply(fit(me(), "mesh_t3_duo", new byte[0], 0.25, 0, 0, 0, 0, 0, 1));
        frame();
        shifted(before, part("HEAD", BITS), 0, 0, 0);
        AccessoryFitStore.apply(fit(me(), "mesh_t3_bits", new byte[0], 0.25, 0, 0, 0, 0, 0, 1));
        // Bytes that do not parse do not undo the valid fit applied just before, which still moves
        // the head bits 4 pixels.
        AccessoryFitStore.apply(new byte[]{1, 2, 3});
        frame();
        shifted(before, part("HEAD", BITS), 4, 0, 0);
    }
}
