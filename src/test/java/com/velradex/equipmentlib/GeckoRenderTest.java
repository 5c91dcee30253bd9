/*
 * Drives the API's armor and hand render calls through the host driver and checks what reaches a
 * recording buffer: vertex counts per layer, how often the item's render hook ran, which
 * controllers stopped for frozen names, and where geo bones sit after an emote sync. The test
 * items are static and shared by every test, and each exposes flags that tests flip and a counter
 * its hook increments. reset clears API state and restores the flags before and after each test,
 * so no test sees another's equipment or branch. renderArmor and renderHand build a fresh Recorder
 * per call, so each assertion sees only that one draw.
 */
package com.velradex.equipmentlib;

import static com.velradex.equipmentlib.ModelLoadingTest.id;
import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.model.registry.SkinLayerModelCache;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.common.items.EquipmentsHandItem;
import com.velradex.equipmentlib.common.registry.ItemRegistry;
import com.velradex.equipmentlib.example.HostDriver;
import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** geo/item/t2_hat.geo.json: armorBody and armorRightArm, one cube each; t2_glow: one cube and a t2_glow_glowmask.png; t2_wand: two cubes. */
class GeckoRenderTest {
    /**
     * Armor item whose animated and skin-layer answers come from mutable fields; its
     * renderArmorItem only counts calls, so a test can check the hook ran exactly once per draw.
     */
    static final class Plate extends EquipmentsArmorItem {
        /**
         * The defaults match what reset restores, so animatedArmorDrawsInItsSlotAndFreezes sees
         * the animated, non-skin branch.
         */
        boolean animated = true, skin;
        int renders;

        Plate(String path, class_1738.class_8051 type) {
            super(id(path), class_6880.method_40223(new class_1741()), type, new class_1792.class_1793());
        }

        @Override public boolean isAnimated() { return animated; }
        @Override public boolean isSkinLayer() { return skin; }
        @Override public <T extends class_1309> void renderArmorItem(T entity) { renders++; }
    }

    /**
     * Hand item that only counts renderItem calls, used to check the hook runs once per hand draw.
     */
    static final class Wand extends EquipmentsHandItem {
        int renders;

        Wand(String path) {
            super(id(path), new class_1792.class_1793());
        }

        @Override public <T extends class_1309> void renderItem(T entity) { renders++; }
    }

    /** Records which registered stack each hand draw got and its left flag. */
    static final class Held extends class_759 {
        /**
         * One entry per call, as the item's registry path plus " left" or " right", in call order;
         * handsAndLeftFlag compares the whole list.
         */
        final List<String> drawn = new ArrayList<>();

        Held() {
            super(TestHost.host().client.method_1480());
        }

        @Override
        public void method_3233(class_1309 e, class_1799 s, class_811 m, boolean left, class_4587 ms, class_4597 p, int light) {
            // The entry is recorded before delegating, so the real draw still happens and still
            // lands in the test's Recorder.
            drawn.add(class_7923.field_41178.method_10221(s.method_7909()).method_12832() + (left ? " left" : " right"));
            super.method_3233(e, s, m, left, ms, p, light);
        }
    }

    static final class_1304 CHEST_SLOT = class_1304.field_6174;
    /**
     * CHEST and GLOW are never put in ItemRegistry; WAND, ORB and STICK are, so the Held recorder
     * can read their registry paths.
     */
    static final Plate CHEST = new Plate("t2_hat", class_1738.class_8051.CHESTPLATE);
    static final Plate GLOW = new Plate("t2_glow", class_1738.class_8051.HELMET);
    static final Wand WAND = ItemRegistry.registerItem(id("t2_wand"), new Wand("t2_wand"));
    static final Wand ORB = ItemRegistry.registerItem(id("t2_orb"), new Wand("t2_orb"));
    /**
     * STICK is the stack every renderHand call passes; it is drawn only when the hand has no
     * assigned item.
     */
    static final class_1792 STICK = ItemRegistry.registerItem(id("t2_stick"), new class_1792(new class_1792.class_1793()));

    final HostDriver host = TestHost.host();
    final EquipmentLibAPI api = EquipmentLibAPI.getInstance();

    @BeforeEach
    @AfterEach
    void reset() {
        // Clears equipment, frozen names and hand assignments left by a previous test; the CHEST
        // flags are restored because nonAnimatedAndSkinLayerBranches changes both.
        api.clearAll();
        CHEST.animated = true;
        CHEST.skin = false;
    }

    static <T extends GeoAnimatable> AnimationController<T> controller(T item, String name) {
        // A controller with zero transition ticks and a no-op handler; the tests only read its
        // stopped state.
        return new AnimationController<>(item, name, 0, c -> { });
    }

    static String layer(String kind, String path) {
        // Builds the Recorder's layer key, e.g. layer("eyes", "t2_glow_glowmask") gives
        // "eyes[equipmentlib:textures/item/t2_glow_glowmask.png]".
        return kind + "[equipmentlib:textures/item/" + path + ".png]";
    }

    HostDriver.Recorder renderArmor(class_1304 slot, float partialTicks) {
        var rec = new HostDriver.Recorder();
        // Passes the armor feature's own model for the slot and the feature itself, as the armor
        // hook hands them to the API.
        api.renderArmorItem(new class_4587(), rec, host.player, slot, 15728880, partialTicks,
                host.armorFeature.invokeGetModel(slot), host.armorFeature);
        return rec;
    }

    HostDriver.Recorder renderHand(class_759 held, class_1268 hand) {
        var rec = new HostDriver.Recorder();
        // The passed stack is always STICK; whether it is drawn or replaced depends only on the
        // hand's assigned item.
        api.renderHandItem(held, host.player, STICK.method_7854(), class_811.field_4323, hand, new class_4587(), rec,
                15728880, class_4608.field_21444);
        return rec;
    }

    /** Job: an animated armor item draws its geo model in its own slot only, after renderArmorItem; frozen controllers stop. */
    @Test
    void animatedArmorDrawsInItsSlotAndFreezes() {
        // registerAnimation returns the controller, kept here to check its stopped state after the
        // frame.
        var spin = CHEST.registerAnimation("spin", controller(CHEST, "spin"));
        var idle = CHEST.registerAnimation("idle", controller(CHEST, "idle"));
        api.addRenderingEquipment(host.player, CHEST);
        api.addFreezedAnimations(host.player, "spin");
        // CHEST is static and earlier tests may have drawn it, so the count is compared against
        // this snapshot rather than zero.
        int renders = CHEST.renders;

        // Only the chest slot's key appears, so no other armor slot drew the item.
        assertEquals(Map.of("ARMOR " + CHEST_SLOT, 8), host.renderFrame(0f)); // two cubes, one quad each
        assertEquals(Map.of(layer("armor_cutout_no_cull", "t2_hat"), 8), host.lastFrame.counts);
        assertEquals(renders + 1, CHEST.renders);
        assertTrue(spin.isStopped());
        assertFalse(idle.isStopped());
    }

    /** A non-animated item draws nothing; a skin-layer item draws the dilated SkinLayerModelCache model, posed and unsneaking. */
    @Test
    void nonAnimatedAndSkinLayerBranches() {
        api.addRenderingEquipment(host.player, CHEST);
        CHEST.animated = false;
        // With animated false the call draws nothing at all, not even a fallback model.
        assertEquals(0, renderArmor(CHEST_SLOT, 0f).total());

        CHEST.skin = true;
        // The right arm's angle and the sneaking flag are set on the player model; the assertions
        // check the angle is copied to the cached skin model and the flag is not.
        var arm = host.playerModel.field_3401;
        try {
            arm.field_3654 = 0.7f;
            host.playerModel.field_3400 = true;
            var rec = renderArmor(CHEST_SLOT, 0f);
            // The cached model is fetched by the item's dilation, so it is the instance the render
            // just posed.
            class_591<?> skin = SkinLayerModelCache.get(CHEST.getSkinDilation());
            assertEquals(0.7f, skin.field_3401.field_3654);
            assertFalse(skin.field_3400);
            var expected = new HostDriver.Recorder();
            // Drawing the cached model into a second Recorder, whose getBuffer(null) stores under
            // the key "null", gives the exact geometry the armor render should have produced.
            skin.method_2828(new class_4587(), expected.getBuffer(null), 0, 0, -1);
            // Exactly one layer is used: translucent, with the item's own texture rather than a
            // geo texture.
            assertEquals(List.of(layer("entity_translucent", "t2_hat")), List.copyOf(rec.vertices.keySet()));
            assertArrayEquals(expected.vertices.get("null").toArray(), rec.vertices.values().iterator().next().toArray());
        } finally {
            // The host player model is shared by all tests, so its pose is put back even when an
            // assertion fails.
            arm.field_3654 = 0f;
            host.playerModel.field_3400 = false;
        }
    }

    /** Emote sync: with an active processor the geo bones take the player parts' pivot deltas, X and Y negated. */
    @Test
    void emoteMovesGeoBones() {
        api.addRenderingEquipment(host.player, CHEST);
        var supplier = host.playerModel.getEmoteSupplier(); // the armor hook hands it to the armor model
        var proc = new AnimationProcessor();
        supplier.set(proc);
        var arm = host.playerModel.field_3401;
        float x = arm.field_3657, y = arm.field_3656, z = arm.field_3655;
        try {
            renderArmor(CHEST_SLOT, 0f);
            // The bone is read from the renderer the provider hands out for this item and slot;
            // the assertions below only hold if the API drew with that same renderer.
            GeoBone bone = ((GeoArmorRenderer<?>) GeoRenderProvider.of(CHEST.method_7854())
                    .getGeoArmorRenderer(host.player, CHEST.method_7854(), CHEST_SLOT, host.playerModel))
                    .getGeoModel().getBone("armorRightArm").orElseThrow();
            // A marker value: while the processor is inactive the render must leave it as is.
            bone.setPosX(7);
            arm.field_3657 = -3; // default pivot (-5, 2, 0)
            arm.field_3656 = 5;
            arm.field_3655 = 1;
            renderArmor(CHEST_SLOT, 0f);
            assertEquals(7, bone.getPosX()); // inactive: untouched

            proc.setActive(true);
            renderArmor(CHEST_SLOT, 0.25f);
            // Deltas from the default pivot (-5, 2, 0): x −3−(−5) = 2 becomes −2, y 5−2 = 3
            // becomes −3, z 1−0 = 1 stays 1.
            assertEquals(-2, bone.getPosX());
            assertEquals(-3, bone.getPosY());
            assertEquals(1, bone.getPosZ());
            // The partial tick passed to renderArmor is handed on to the emote processor.
            assertEquals(0.25f, proc.getTickDelta());
        } finally {
            arm.field_3657 = x;
            arm.field_3656 = y;
            arm.field_3655 = z;
            // Removing the processor returns the shared model to its no-emote state for later
            // tests.
            supplier.set(null);
        }
    }

    /** A glowmask beside the texture adds the CustomGlowingLayer pass: the one cube again, in the glowmask's layer. */
    @Test
    void glowmaskAddsPass() {
        api.addRenderingEquipment(host.player, GLOW);
        assertEquals(Map.of("ARMOR " + class_1304.field_6169, 8), host.renderFrame(0f));
        // Eight vertices in all: four in the item's cutout layer and the same cube's four again in
        // the glowmask's eyes layer.
        assertEquals(Map.of(layer("armor_cutout_no_cull", "t2_glow"), 4, layer("eyes", "t2_glow_glowmask"), 4),
                host.lastFrame.counts);
    }

    /** Job: the assigned main-hand item replaces the passed stack and is drawn by its GeckoLib renderer, updated and frozen; without one the stack is drawn. */
    @Test
    void assignedHandItemReplacesStack() {
        // A plain hand renderer is enough here; only the Recorder's layer counts are checked.
        var held = new class_759(host.client.method_1480());
        // No assigned item: the stack itself is drawn, one quad in its own translucent layer.
        assertEquals(Map.of(layer("entity_translucent", "t2_stick"), 4), renderHand(held, class_1268.field_5808).counts);

        api.setMainHandItem(host.player.method_5667(), WAND);
        // The assigned WAND's geo model has two cubes, one quad each, drawn in the cutout layer.
        assertEquals(Map.of(layer("armor_cutout_no_cull", "t2_wand"), 8), renderHand(held, class_1268.field_5808).counts);
        // The render made the item's manager, which handed the registrar over.
        WAND.registerAnimation("swing", controller(WAND, "swing"));
        WAND.registerAnimation("idle", controller(WAND, "idle"));
        api.addFreezedAnimations(host.player, "swing");
        // Snapshot of the counter, since the render above already called the hook once.
        int renders = WAND.renders;
        renderHand(held, class_1268.field_5808);
        assertEquals(renders + 1, WAND.renders);
        // The controllers are looked up by the names they were registered under.
        var controllers = WAND.getAnimationsControllers();
        assertTrue(controllers.get("swing").isStopped());
        assertFalse(controllers.get("idle").isStopped());
    }

    /** Each hand uses only its own assigned item; the left flag is set for the off hand only. */
    @Test
    void handsAndLeftFlag() {
        var held = new Held();
        var uuid = host.player.method_5667();
        api.setMainHandItem(uuid, WAND);
        // Only the main hand is assigned, so the off-hand draw falls back to STICK, flagged left.
        renderHand(held, class_1268.field_5810);
        api.setOffHandItem(uuid, ORB);
        assertEquals(Map.of(layer("entity_translucent", "t2_orb"), 4), renderHand(held, class_1268.field_5810).counts); // no geo file
        // Main hand: the WAND assignment reaches the hand renderer in place of STICK, flagged
        // right.
        renderHand(held, class_1268.field_5808);
        // Clearing the main-hand assignment with null makes the next draw fall back to STICK.
        api.setMainHandItem(uuid, null);
        renderHand(held, class_1268.field_5808);
        // The list shows which item each of the four calls handed to the hand renderer, and that
        // only field_5810 draws carry the left flag.
        assertEquals(List.of("t2_stick left", "t2_orb left", "t2_wand right", "t2_stick right"), held.drawn);
    }
}
