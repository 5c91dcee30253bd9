/*
 * Checks where display items land on the player: show hands the API one DisplayItem, renders a
 * frame and reduces the single quad drawn to its centre in model-frame pixels, or null when
 * nothing was drawn. poses collects that centre for every target and hand-pose combination, so
 * tests can compare whole placements before and after an edit. Placement is changed by the debug
 * config's three static offsets, by custom transforms and by fit snapshots, whose encoded item
 * replaces the FITHEAD placeholder stack. reset reuses MeshAccessoryTest.reset for the shared host
 * and stores and puts the offsets back to the values captured at class load, so edits never leak
 * into the next test.
 */
package com.velradex.equipmentlib;

import static com.velradex.equipmentlib.MeshAccessoryTest.*;
import static com.velradex.equipmentlib.client.model.compiled.AttachmentTarget.*;
import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.api.EquipmentLibAPI.DisplayItem;
import com.velradex.equipmentlib.client.debug.AccessoryFitStore;
import com.velradex.equipmentlib.client.debug.AccessoryPoseEditorScreen;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
import com.velradex.equipmentlib.client.debug.ItemDisplayDebugConfig;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.common.registry.ItemRegistry;
import java.io.ByteArrayOutputStream;
import java.util.*;
import net.minecraft.*;
import org.junit.jupiter.api.*;

/** Item-display accessories placed in their poses by the render bridge. */
class ItemDisplayTest {
    /**
     * reg reuses an item already in the registry, since other test classes in the same JVM may
     * register the same id first.
     */
    static final class_1792 GEM = reg("equipmentlib:t3_gem"), FITHEAD = reg("t3:fithead");
    static final String GEM_LAYER = "entity_translucent[equipmentlib:textures/item/t3_gem.png]";
    /**
     * Captured once at class initialisation, before any test edits the offsets; reset copies these
     * values back.
     */
    static final float[] CONFIG = {ItemDisplayDebugConfig.txHand, ItemDisplayDebugConfig.txHead, ItemDisplayDebugConfig.txHip};

    static class_1792 reg(String id) {
        var known = class_7923.field_41178.method_10223(class_2960.method_60654(id));
        // A non-null lookup result is reused; otherwise a plain item is registered under the id.
        return known != null ? known : ItemRegistry.registerItem(class_2960.method_60654(id), new class_1792(new class_1792.class_1793()));
    }

    static class_1799 stack(class_1792 item, int customModelData) {
        var stack = new class_1799(item, 1);
        // The custom model data component is only set for non-zero values; the store keys such as
        // "t3_gem_0" and "fithead_7" carry the number.
        if (customModelData != 0) stack.method_57379(class_9334.field_49637, new class_9280(customModelData));
        return stack;
    }

    /** Shows the stack at the target and returns the centre of its quad (model frame, pixels), or null. */
    static float[] show(class_1799 stack, AttachmentTarget target, boolean handPose) {
        EquipmentLibAPI.getInstance().setDisplayItems(me(), List.of(new DisplayItem(stack, target, handPose)));
        var parts = frame();
        // An empty frame means the item was skipped, which the fithead tests assert as null.
        if (parts.isEmpty()) return null;
        // Exactly one part-and-layer key, so the item drew only on its target part and only in the
        // gem's layer; this is how a swapped-in snapshot item is detected.
        assertEquals(Set.of(target + " " + GEM_LAYER), parts.keySet());
        var quad = part(target.name(), GEM_LAYER);
        assertEquals(4, quad.size());
        float[] c = new float[3];
        // Each coordinate is the mean of the four vertices, i.e. the quad's centre.
        for (float[] v : quad) for (int k = 0; k < 3; k++) c[k] += v[k] / 4;
        return c;
    }

    /** Where each pose puts the gem: shield, hand on body, left hand, right hand, head, hips. */
    static Map<String, float[]> poses() {
        var gem = stack(GEM, 0);
        // Insertion order is kept so every call returns the poses in the same order.
        var out = new LinkedHashMap<String, float[]>();
        // The body target gives the shield pose without the hand flag and the hand-on-body pose
        // with it.
        out.put("SHIELD", show(gem, BODY, false));
        out.put("HAND_BODY", show(gem, BODY, true));
        out.put("HAND", show(gem, LEFT_ARM, false));
        out.put("HAND_RIGHT", show(gem, RIGHT_ARM, false));
        out.put("HEAD", show(gem, HEAD, false));
        out.put("HIP", show(gem, LEFT_LEG, false));
        out.put("HIP_RIGHT", show(gem, RIGHT_LEG, false));
        return out;
    }

    static byte[] nbt(String itemId) throws Exception {
        var out = new ByteArrayOutputStream();
        // The encoded item holds only its id, written compressed, as the fit snapshot's item
        // bytes.
        class_2507.writeCompressed(new class_2487().put("id", itemId), out);
        return out.toByteArray();
    }

    @BeforeEach
    @AfterEach
    void reset() {
        new MeshAccessoryTest().reset();
        ItemDisplayDebugConfig.txHand = CONFIG[0];
        ItemDisplayDebugConfig.txHead = CONFIG[1];
        ItemDisplayDebugConfig.txHip = CONFIG[2];
    }

    @Test
    void eachTargetPlacesTheItemInItsPose() {
        var at = poses();
        // The shield offsets are given in blocks and scaled by 16 to pixels.
        assertArrayEquals(new float[]{-0.0436f * 16, 0.3401f * 16, 0.3663f * 16}, at.get("SHIELD"), 1e-3f);
        assertArrayEquals(new float[]{0, -4, 0}, at.get("HEAD"), 1e-3f);
        // The left hand is the body-hand chain from the arm pivot (5, 2) less (1.9, 12).
        float[] hand = at.get("HAND"), body = at.get("HAND_BODY");
        // Worked: 5 − 1.9 = 3.1 and 2 − 12 = −10, so the left hand is the body-hand point plus
        // (3.1, −10, 0).
        assertArrayEquals(new float[]{body[0] + 3.1f, body[1] - 10, body[2]}, hand, 1e-3f);
        // The right hand is the left hand mirrored in x.
        assertArrayEquals(new float[]{-hand[0], hand[1], hand[2]}, at.get("HAND_RIGHT"), 1e-3f);
        // From the left leg pivot the hip offset lands on the body origin, then the head-like tail.
        assertArrayEquals(new float[]{0, -4, 0}, at.get("HIP"), 1e-3f);
        assertNotNull(at.get("HIP_RIGHT"));
    }

    @Test
    void configEditsMoveOnlyTheirOwnPoses() {
        var base = poses();
        // 0.25 blocks is 4 pixels; only poses whose names start with HAND may change.
        ItemDisplayDebugConfig.txHand += 0.25f;
        var moved = poses();
        for (String pose : base.keySet())
            assertEquals(pose.startsWith("HAND"), !Arrays.equals(base.get(pose), moved.get(pose)), pose);
        float[] hand = moved.get("HAND");
        // The edited hand offset keeps the two hands mirrored.
        assertArrayEquals(new float[]{-hand[0], hand[1], hand[2]}, moved.get("HAND_RIGHT"), 1e-3f);
        // Restores the offsets so the head and hip edits are measured alone against the same
        // baseline.
        reset();
        ItemDisplayDebugConfig.txHead += 0.25f;
        ItemDisplayDebugConfig.txHip += 0.25f;
        moved = poses();
        for (String pose : base.keySet()) {
            // HEAD, HIP and HIP_RIGHT each move 0.25 × 16 = 4 pixels in x with both offsets
            // edited; SHIELD and the hand poses stay put.
            float dx = pose.startsWith("H") && !pose.startsWith("HAND") ? 4 : 0;
            float[] b = base.get(pose);
            assertArrayEquals(new float[]{b[0] + dx, b[1], b[2]}, moved.get(pose), 1e-3f, pose);
        }
    }

    @Test
    void fitSnapshotPlacesFitheadItemAndSwapsInItsStack() throws Exception {
        var fithead = stack(FITHEAD, 7);
        // Without a snapshot entry for custom model data 7 the placeholder is not drawn at all.
        assertNull(show(fithead, HEAD, false), "no fitting: nothing drawn");
        // Values are three translations, three rotations and a scale; all zero with scale 1 puts
        // the gem at the plain head pose.
        AccessoryFitStore.apply(fit(me(), "head_7", nbt("equipmentlib:t3_gem"), 0, 0, 0, 0, 0, 0, 1));
        assertArrayEquals(new float[]{0, -4, 0}, show(fithead, HEAD, false), 1e-3f);
        AccessoryFitStore.apply(fit(me(), "head_7", nbt("equipmentlib:t3_gem"), 0.25, 0, 0, 0, 0, 0, 1));
        // An x translation of 0.25 moves the gem 0.25 × 16 = 4 pixels.
        assertArrayEquals(new float[]{4, -4, 0}, show(fithead, HEAD, false), 1e-3f);
        // Keys are noted in draw order: the fit entry's key first, then the placeholder's path
        // with its custom model data.
        assertEquals(List.of("fit_" + "ab".repeat(16), "fithead_7"), AccessoryTransformStore.seenKeys());
        // A custom transform draws the snapshot's item too, not the placeholder (show checks the layer).
        AccessoryTransformStore.setLocal("fithead_7", new DisplayItem.Transform(0.25f, 0, 0, 0, 0, 0, 1));
        assertNotNull(show(fithead, HEAD, false));
    }

    @Test
    void fitheadWithoutAUsableItemIsSkipped() throws Exception {
        // Empty bytes, bytes that do not parse and an item id that is not registered each leave
        // the placeholder undrawn.
        for (byte[] item : List.of(new byte[0], new byte[]{1, 2, 3}, nbt("equipmentlib:t3_missing"))) {
            AccessoryFitStore.apply(fit(me(), "head_7", item, 0, 0, 0, 0, 0, 0, 1));
            assertNull(show(stack(FITHEAD, 7), HEAD, false));
        }
        // The entry is found by the stack's custom model data.
        AccessoryFitStore.apply(fit(me(), "head_7", nbt("equipmentlib:t3_gem"), 0, 0, 0, 0, 0, 0, 1));
        // Custom model data 8 does not match the "head_7" entry.
        assertNull(show(stack(FITHEAD, 8), HEAD, false));
        assertNull(show(class_1799.field_8037, HEAD, false), "empty stacks are skipped");
    }

    /** After a frame the pose editor offers the fit key and the drawn item's key; its slider edits move both. */
    @Test
    void poseEditorOffersDrawnKeysAndItsEditsMoveThem() throws Exception {
        wear("t3_bits", null);
        AccessoryFitStore.apply(fit(me(), "mesh_t3_bits", new byte[0], 0, 0, 0, 0, 0, 0, 1));
        EquipmentLibAPI.getInstance().setDisplayItems(me(), List.of(new DisplayItem(stack(GEM, 0), LEFT_ARM, false)));
        frame();
        var bits = part("HEAD", BITS);
        var gem = part("LEFT_ARM", GEM_LAYER);
        // Both the fit entry's key and each drawn item's key are noted after one frame.
        assertEquals(List.of("fit_" + "ab".repeat(16), "mesh_t3_bits", "t3_gem_0"), AccessoryTransformStore.seenKeys());
        var screen = new AccessoryPoseEditorScreen();
        host.client.method_1507(screen);
        // A scroll edits the selected key, here the bits mesh; after one scroll the bits sit 4
        // pixels further in x.
        DebugScreensTest.scroll(screen, 0, 25);
        frame();
        shifted(bits, part("HEAD", BITS), 4, 0, 0);
        // Two presses step the selection to the gem's key, as the label check below confirms.
        DebugScreensTest.button(screen, "Предмет: ").method_25306();
        DebugScreensTest.button(screen, "Предмет: ").method_25306();
        assertEquals("Предмет: t3_gem_0", DebugScreensTest.button(screen, "Предмет: ").method_25369().getString());
        DebugScreensTest.scroll(screen, 0, 25);
        frame();
        var custom = part("LEFT_ARM", GEM_LAYER);
        // The first scroll on the gem gives it a custom transform, which replaces its hand pose,
        // so the quad moves but not by a plain shift.
        assertFalse(same(gem, custom));
        DebugScreensTest.scroll(screen, 0, 25);
        frame();
        // Once the custom transform exists, each further scroll moves it 4 pixels in x.
        shifted(custom, part("LEFT_ARM", GEM_LAYER), 4, 0, 0);
        // Closes the screen so later tests render without it.
        host.client.method_1507(null);
    }

    @Test
    void customTransformReplacesThePoseForItsKey() {
        // Custom model data 3 keys "t3_gem_3", so the custom transform set next does not reach
        // this stack.
        var base = show(stack(GEM, 3), LEFT_ARM, false);
        AccessoryTransformStore.setLocal("t3_gem_0", new DisplayItem.Transform(0.25f, 0, 0, 0, 0, 0, 1));
        // Worked: the custom transform replaces the hand pose, placing the gem at the left arm
        // pivot (5, 2, 0) plus 0.25 × 16 = 4 pixels in x, i.e. (9, 2, 0).
        assertArrayEquals(new float[]{9, 2, 0}, show(stack(GEM, 0), LEFT_ARM, false), 1e-3f);
        ItemDisplayDebugConfig.txHand += 0.25f;
        // The hand offset no longer affects a key that has a custom transform.
        assertArrayEquals(new float[]{9, 2, 0}, show(stack(GEM, 0), LEFT_ARM, false), 1e-3f);
        // Another custom model data is another key, still in the hand pose.
        ItemDisplayDebugConfig.txHand = CONFIG[0];
        assertArrayEquals(base, show(stack(GEM, 3), LEFT_ARM, false), 1e-3f);
    }
}
