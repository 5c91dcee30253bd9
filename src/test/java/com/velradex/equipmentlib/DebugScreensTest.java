/*
 * Tests the debug keys, the hand pose screen and the accessory pose editor against the shared test
 * host by pressing key bindings, firing the end-of-tick event and clicking widgets found by label
 * or index. GeoCompiler modes, ItemDisplayDebugConfig hand values, the transform store, the pose
 * sender, the modifier flags and the open screen are all static or shared, so each test snapshots
 * what it changes and restores everything afterwards. Helper methods locate keys by name suffix,
 * buttons by label prefix and sliders by position among the screen's children.
 */
package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;
import com.velradex.equipmentlib.client.debug.AccessoryPoseEditorScreen;
import com.velradex.equipmentlib.client.debug.AccessoryPoseSync;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
import com.velradex.equipmentlib.client.debug.HandPoseDebugScreen;
import com.velradex.equipmentlib.client.debug.ItemDisplayDebugConfig;
import com.velradex.equipmentlib.client.model.compiled.GeoCompiler;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.FolderResourceManager;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugScreensTest {
    /**
     * Read when the instance is created; JUnit makes a new instance per test by default, so each
     * test restores the modes it started with.
     */
    final int face = GeoCompiler.FACE_ORDER_MODE, signs = GeoCompiler.ROTATION_SIGN_MODE, uv = GeoCompiler.UV_MODE;
    float[] hand;
    final class_310 client = TestHost.host().client;

    @BeforeEach
    void save() {
        // Seven hand values in a fixed order; restore() writes them back by the same indices 0 to
        // 6.
        hand = new float[] {ItemDisplayDebugConfig.txHand, ItemDisplayDebugConfig.tyHand, ItemDisplayDebugConfig.tzHand,
                ItemDisplayDebugConfig.rotXHand, ItemDisplayDebugConfig.rotYHand, ItemDisplayDebugConfig.rotZHand, ItemDisplayDebugConfig.scaleHand};
        TestHost.host().player.chatLines.clear();
    }

    @AfterEach
    void restore() {
        // Reinstalls the shared client as the current one, because a test builds and ticks a
        // second client.
        class_310.install(client);
        GeoCompiler.FACE_ORDER_MODE = face;
        GeoCompiler.ROTATION_SIGN_MODE = signs;
        GeoCompiler.UV_MODE = uv;
        ItemDisplayDebugConfig.txHand = hand[0];
        ItemDisplayDebugConfig.tyHand = hand[1];
        ItemDisplayDebugConfig.tzHand = hand[2];
        ItemDisplayDebugConfig.rotXHand = hand[3];
        ItemDisplayDebugConfig.rotYHand = hand[4];
        ItemDisplayDebugConfig.rotZHand = hand[5];
        ItemDisplayDebugConfig.scaleHand = hand[6];
        // Drops compiled models so a test that cycled modes does not leave models built under
        // other modes for the next test.
        EquipmentArmorModels.clearCache();
        AccessoryTransformStore.reset();
        AccessoryPoseSync.setSender(null);
        class_437.shiftDown = class_437.controlDown = false;
        client.method_1507(null);
        TestHost.host().player.chatLines.clear();
    }

    static class_304 key(String suffix) {
        // First registered binding whose name ends with the suffix; orElseThrow fails the test if
        // the key was never registered.
        return KeyBindingHelper.registered().stream().filter(k -> k.getName().endsWith(suffix)).findFirst().orElseThrow();
    }

    static void tick(class_310 c) {
        // Fires the end-of-tick listeners directly, which is where these tests expect pending key
        // presses to be consumed.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(c);
    }

    static List<class_4185> buttons(class_437 s) {
        return s.children().stream().filter(c -> c instanceof class_4185).map(c -> (class_4185) c).toList();
    }

    static class_4185 button(class_437 s, String label) {
        // Matches by prefix, so a label with a varying tail, such as the item selector followed by
        // the current key, is still found.
        return buttons(s).stream().filter(b -> b.method_25369().getString().startsWith(label)).findFirst().orElseThrow();
    }

    /** For DevPlayer F8/F6/F7 cycle the GeoCompiler modes (wrapping), clear the model cache and post to chat; F9 opens the hand screen. */
    @Test
    void devKeysCycleModesAndOpenHandScreen() {
        var crown = class_2960.method_60654("equipmentlib:crown");
        var cached = EquipmentArmorModels.get(crown);
        assertTrue(cached.isPresent());
        // Same Optional from two lookups shows the model is cached before any mode changes.
        assertSame(cached, EquipmentArmorModels.get(crown));
        // Worked example: face order 3 takes two presses to reach 1 (3 wraps to 0, then 1), signs
        // 7 likewise wraps to 0 then 1, and UV 15 wraps to 0 on one press.
        GeoCompiler.FACE_ORDER_MODE = 3;
        GeoCompiler.ROTATION_SIGN_MODE = 7;
        GeoCompiler.UV_MODE = 15;
        key("cycle_face_order").press();
        key("cycle_face_order").press();
        key("cycle_rotation_signs").press();
        key("cycle_rotation_signs").press();
        key("cycle_uv_mode").press();
        tick(client);
        assertEquals(1, GeoCompiler.FACE_ORDER_MODE);
        assertEquals(1, GeoCompiler.ROTATION_SIGN_MODE);
        assertEquals(0, GeoCompiler.UV_MODE);
        assertEquals(List.of("FACE_ORDER_MODE = 0 (legacy)", "FACE_ORDER_MODE = 1 (canonical)",
                "rotation signs: X=-, Y=-, Z=- (mode 0)", "rotation signs: X=+, Y=-, Z=- (mode 1)", "UV_MODE = 0"),
                TestHost.host().player.chatLines);
        // After cycling, the cache was cleared, so the lookup compiles a new model instance.
        assertNotSame(cached.get(), EquipmentArmorModels.get(crown).get());

        key("hand_pose_debug").press();
        tick(client);
        assertInstanceOf(HandPoseDebugScreen.class, client.field_1755);
    }

    /** Hand screen buttons step the ItemDisplayDebugConfig hand values, dump them to chat, reset to the shield pose and close. */
    @Test
    void handPoseScreenButtons() {
        key("hand_pose_debug").press();
        tick(client);
        var screen = client.field_1755;
        var b = buttons(screen);
        assertEquals(17, b.size());
        ItemDisplayDebugConfig.txHand = 0.5f;
        ItemDisplayDebugConfig.rotYHand = 10f;
        ItemDisplayDebugConfig.scaleHand = 1f;
        // The three steps traced: tx 0.5 plus 0.01 gives 0.51, rotY 10 minus 1 gives 9, scale 1
        // plus 0.02 gives 1.02.
        b.get(1).method_25306();       // + tx
        b.get(8).method_25306();       // - rotY
        b.get(13).method_25306();      // + scale
        assertEquals(0.51f, ItemDisplayDebugConfig.txHand, 1e-6);
        assertEquals(9f, ItemDisplayDebugConfig.rotYHand, 1e-6);
        assertEquals(1.02f, ItemDisplayDebugConfig.scaleHand, 1e-6);
        var ctx = new class_332();
        // Drawing records texts in the context, which shows the values formatted to four decimals.
        screen.method_25394(ctx, 0, 0, 0f);
        assertTrue(ctx.texts.stream().anyMatch(t -> t.text().equals("txHand = 0.5100")));

        button(screen, "В чат").method_25306();
        assertEquals("[HandPose] " + ItemDisplayDebugConfig.dumpHand(), TestHost.host().player.chatLines.get(0));
        assertTrue(TestHost.host().player.chatLines.get(0).startsWith("[HandPose] txHand=0.5100f, "));
        // Reset copies the shield's tx, rotY and scale into the hand fields.
        button(screen, "Сброс = щит").method_25306();
        assertEquals(ItemDisplayDebugConfig.tx, ItemDisplayDebugConfig.txHand);
        assertEquals(ItemDisplayDebugConfig.rotY, ItemDisplayDebugConfig.rotYHand);
        assertEquals(ItemDisplayDebugConfig.scale, ItemDisplayDebugConfig.scaleHand);
        button(screen, "Закрыть").method_25306();
        assertNull(client.field_1755);
    }

    /** For any other user the presses are drained and nothing changes. */
    @Test
    void otherUserKeysAreDrained() {
        // A client with a different user name, ticked with the host player, so the key handler
        // runs but must ignore this user.
        var other = new class_310(new FolderResourceManager(List.of()), "SomeoneElse");
        other.field_1724 = TestHost.host().player;
        GeoCompiler.FACE_ORDER_MODE = 1;
        GeoCompiler.ROTATION_SIGN_MODE = 1;
        GeoCompiler.UV_MODE = 1;
        KeyBindingHelper.registered().forEach(class_304::press);
        tick(other);
        class_310.install(client);
        // No binding still reports a press, so every press was drained rather than left pending.
        KeyBindingHelper.registered().forEach(k -> assertFalse(k.method_1436(), k.getName()));
        assertNull(other.field_1755);
        assertEquals(List.of(1, 1, 1), List.of(GeoCompiler.FACE_ORDER_MODE, GeoCompiler.ROTATION_SIGN_MODE, GeoCompiler.UV_MODE));
        assertEquals(List.of(), TestHost.host().player.chatLines);
    }

    static class_357 slider(class_437 s, int i) {
        return s.children().stream().filter(c -> c instanceof class_357).map(c -> (class_357) c).toList().get(i);
    }

    static boolean scroll(class_437 s, int slider, double amount) {
        var sl = slider(s, slider);
        // Scrolls one pixel inside the slider's corner so the point falls on it; the result says
        // whether the screen handled the scroll.
        return s.method_25401(sl.getX() + 1, sl.getY() + 1, 0, amount);
    }

    /** The pose editor learns seen keys, cycles them, writes slider edits as local edits, resets, saves through the sender or the clipboard, closes. */
    @Test
    void poseEditorEditsResetsAndSaves() {
        // The same key noted twice; the selector below still cycles through the keys and wraps
        // back.
        AccessoryTransformStore.noteSeen("t1_gold_12");
        AccessoryTransformStore.noteSeen("mesh_t1_a");
        AccessoryTransformStore.noteSeen("t1_gold_12");
        var screen = new AccessoryPoseEditorScreen();
        client.method_1507(screen);
        assertEquals(7, screen.children().stream().filter(c -> c instanceof class_357).count());
        button(screen, "Предмет: ").method_25306();
        assertEquals("Предмет: mesh_t1_a", button(screen, "Предмет: ").method_25369().getString());
        button(screen, "Предмет: ").method_25306();
        assertEquals("Предмет: t1_gold_12", button(screen, "Предмет: ").method_25369().getString());

        class_437.controlDown = true;
        // Control multiplies the base tx step 0.01 by 10, so one scroll unit moves tx by 0.1.
        assertTrue(scroll(screen, 0, 1));    // tx + 0.01 * 10
        class_437.controlDown = false;
        Transform t = AccessoryTransformStore.effective(null, "t1_gold_12");
        // The effective transform is the back-hand default with the scrolled offset added;
        // rotation and scale stay at their defaults.
        assertEquals(ItemDisplayDebugConfig.txBackHand + 0.1f, t.tx(), 1e-4);
        assertEquals(ItemDisplayDebugConfig.rotYBackHand, t.rotY(), 1e-3);
        assertEquals(ItemDisplayDebugConfig.scaleBackHand, t.scale(), 1e-4);
        assertTrue(slider(screen, 0).method_25369().getString().startsWith("Вбок: 0.056"));

        var sent = new ArrayList<String>();
        AccessoryPoseSync.setSender(sent::add);
        // With a sender set, saving sends the selected key.
        button(screen, "Сохранить всем").method_25306();
        assertEquals(List.of("t1_gold_12"), sent);
        AccessoryPoseSync.setSender(null);
        // Without a sender, saving puts the key's config line on the clipboard and the next draw
        // shows a status text.
        button(screen, "Сохранить всем").method_25306();
        assertEquals(AccessoryTransformStore.configLine("t1_gold_12"), client.field_1774.clipboard());
        assertTrue(client.field_1774.clipboard().startsWith("t1_gold_12: [0.0564, "));
        var ctx = new class_332();
        screen.method_25394(ctx, 0, 0, 0f);
        assertTrue(ctx.texts.stream().anyMatch(x -> x.text().equals("сервер не принимает — строка в буфере")));

        // Reset removes only the local edit; the selected item stays.
        button(screen, "Сброс").method_25306();
        assertFalse(AccessoryTransformStore.hasLocal("t1_gold_12"));
        assertEquals("Предмет: t1_gold_12", button(screen, "Предмет: ").method_25369().getString());
        button(screen, "Закрыть").method_25306();
        assertNull(client.field_1755);
    }

    /** Scroll step: shift x0.1 (wins over control), control x10; values clamp to the axis range; no seen key: nothing to save. */
    @Test
    void poseEditorScrollStepsClampAndEmpty() {
        var empty = new AccessoryPoseEditorScreen();
        client.method_1507(empty);
        // With no seen key the selector shows a placeholder and saving only reports that there is
        // nothing to save.
        assertEquals("Предмет: нет надетых", button(empty, "Предмет: ").method_25369().getString());
        var ctx = new class_332();
        button(empty, "Сохранить всем").method_25306();
        empty.method_25394(ctx, 0, 0, 0f);
        assertTrue(ctx.texts.stream().anyMatch(x -> x.text().equals("нечего сохранять")));

        AccessoryTransformStore.noteSeen("mesh_t1_a");
        var screen = new AccessoryPoseEditorScreen();
        client.method_1507(screen);
        class_437.shiftDown = class_437.controlDown = true;
        // Shift and control together: shift wins, so two units at rotX step 1 times 0.1 add 0.2.
        assertTrue(scroll(screen, 3, 2));    // rotX + 2 * 1 * 0.1
        class_437.shiftDown = false;
        // Control alone on ty: -1 unit times 0.01 times 10 gives -0.1.
        assertTrue(scroll(screen, 1, -1));   // ty - 0.1
        class_437.controlDown = false;
        // 500 units would overshoot; the scale clamps to its range top of 3.
        assertTrue(scroll(screen, 6, 500));  // scale clamps at 3
        Transform t = AccessoryTransformStore.editable("mesh_t1_a");
        assertEquals(0.2f, t.rotX(), 1e-3);
        assertEquals(-0.1f, t.ty(), 1e-4);
        assertEquals(3f, t.scale(), 1e-4);
        // A point at (1, 1) hits no slider, so the screen does not handle the scroll.
        assertFalse(screen.method_25401(1, 1, 0, 1));
    }
}
