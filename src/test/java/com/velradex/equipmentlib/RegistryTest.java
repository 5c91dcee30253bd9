/*
 * Checks the item registry and creative tab, the per-UUID registries of the EquipmentLibAPI
 * singleton, and how that API evicts GeckoLib animation managers. Every test works on the one
 * shared api instance, and reset clears it after each test so entries made by one test cannot
 * reach the next. The Armor helper fixes isAnimated and isSkinLayer per item, which the eviction
 * test needs to tell its three helmets apart.
 */
package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.common.items.EquipmentsHandItem;
import com.velradex.equipmentlib.example.HostDriver;
import com.velradex.equipmentlib.common.registry.ItemRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

class RegistryTest {
    /**
     * Helmet item with animated and skin flags fixed at construction; its renderArmorItem does
     * nothing, so the tests exercise only registry and cache logic.
     */
    static class Armor extends EquipmentsArmorItem {
        final boolean animated, skin;

        Armor(String path, boolean animated, boolean skin) {
            super(class_2960.method_60655("equipmentlib", path), class_6880.method_40223(new class_1741()),
                    class_1738.class_8051.HELMET, new class_1792.class_1793());
            this.animated = animated;
            this.skin = skin;
        }

        @Override public boolean isAnimated() { return animated; }
        @Override public boolean isSkinLayer() { return skin; }
        @Override public <T extends class_1309> void renderArmorItem(T entity) { }
    }

    /**
     * getInstance gives the singleton, so all tests share this state.
     */
    private final EquipmentLibAPI api = EquipmentLibAPI.getInstance();

    @AfterEach
    void reset() {
        // Without clearAll, equipments, freezed animations or hand items left by one test would
        // change the lists and nulls the next test asserts.
        api.clearAll();
    }

    /** registerItem puts the item in the item registry and records its id; the tab lists ITEMS when collected. */
    @Test
    void registerItemAndTabEntries() {
        // The host is started only for its side effects; its return value is not used here.
        TestHost.host();
        var id = class_2960.method_60655("equipmentlib", "t1_ring");
        var item = new Armor("t1_ring", false, false);
        assertSame(item, ItemRegistry.registerItem(id, item));
        assertSame(item, class_7923.field_41178.method_10223(id));
        assertEquals(id, ItemRegistry.getIdentifierOfItem(item));
        // A vanilla item that never went through registerItem gives null rather than an id.
        assertNull(ItemRegistry.getIdentifierOfItem(class_1802.field_8255));

        // ITEMS holds the item only for the span of the try, and the finally removes it even when
        // the assertion fails, so later tests see ITEMS as before.
        ItemRegistry.ITEMS.add(item);
        try {
            List<class_1792> expected = new ArrayList<>();
            ItemRegistry.ITEMS.forEach(g -> expected.add((class_1792) g));
            // The expected list is rebuilt from ITEMS itself, so the tab must show one stack per
            // entry in the order of ITEMS.
            assertEquals(expected, ItemRegistry.ITEM_GROUP.collectDisplayStacks().stream().map(class_1799::method_7909).toList());
        } finally {
            ItemRegistry.ITEMS.remove(item);
        }
        // Once the item leaves ITEMS the tab stops showing it, so the stacks follow ITEMS on each
        // collectDisplayStacks call.
        assertFalse(ItemRegistry.ITEM_GROUP.collectDisplayStacks().stream().anyMatch(s -> s.method_7909() == item));
    }

    /** Rendering equipments, freezed animations, display and hand items per UUID; clearForUuid / clearAll. */
    @Test
    void perEntityRegistries() {
        // Two wearers, so clearForUuid can be shown to leave b untouched.
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        GeoItem ring = new Armor("t1_x", false, false);
        api.addRenderingEquipment(a, ring);
        // Adding the same item twice still leaves one entry.
        api.addRenderingEquipment(a, ring);
        assertEquals(List.of(ring), api.getRenderingEquipments(a));
        api.removeRenderingEquipment(a, ring);
        assertEquals(List.of(), api.getRenderingEquipments(a));
        api.addFreezedAnimations(a, "idle");
        // Freezed animations drop duplicates and keep insertion order: idle, idle, walk gives
        // [idle, walk].
        api.addFreezedAnimations(a, "idle");
        api.addFreezedAnimations(a, "walk");
        assertEquals(List.of("idle", "walk"), api.getFreezedAnimations(a));
        api.removeFreezedAnimations(a, "idle");
        assertEquals(List.of("walk"), api.getFreezedAnimations(a));

        var shown = List.of(new EquipmentLibAPI.DisplayItem(class_1802.field_8255.method_7854(), AttachmentTarget.HEAD));
        api.setDisplayItems(a, shown);
        // The getter returns the very list that was set, not a copy.
        assertSame(shown, api.getDisplayItems(a));
        // The two-argument DisplayItem has handPose false.
        assertFalse(api.getDisplayItems(a).get(0).handPose());
        // An empty list works like null: afterwards the getter gives null, not an empty list.
        api.setDisplayItems(a, List.of());
        assertNull(api.getDisplayItems(a));
        api.setDisplayItems(a, shown);
        api.setDisplayItems(a, null);
        assertNull(api.getDisplayItems(a));

        // Anonymous hand item with an empty renderItem, used for both hands.
        var hand = new EquipmentsHandItem(class_2960.method_60655("equipmentlib", "t1_wand"), new class_1792.class_1793()) {
            @Override public <T extends class_1309> void renderItem(T entity) { }
        };
        api.setMainHandItem(a, hand);
        api.setOffHandItem(a, hand);
        assertSame(hand, api.getMainHandItem(a));
        api.setOffHandItem(a, null);
        assertNull(api.getOffHandItem(a));
        // The off hand is set again so clearForUuid below has both hands to clear.
        api.setOffHandItem(a, hand);

        api.setDisplayItems(a, shown);
        api.setDisplayItems(b, shown);
        api.addRenderingEquipment(b, ring);
        api.addFreezedAnimations(b, "idle");
        // After clearForUuid each getter for a gives null, not an empty list, while b keeps its
        // equipment.
        api.clearForUuid(a);
        assertNull(api.getRenderingEquipments(a));
        assertNull(api.getFreezedAnimations(a));
        assertNull(api.getDisplayItems(a));
        assertNull(api.getMainHandItem(a));
        assertNull(api.getOffHandItem(a));
        assertEquals(List.of(ring), api.getRenderingEquipments(b));
        api.clearAll();
        assertNull(api.getRenderingEquipments(b));
        assertNull(api.getFreezedAnimations(b));
        assertNull(api.getDisplayItems(b));
    }

    /** clearGeckoManagersForEntity evicts the manager GeckoLib made for an animated item; skips others. */
    @Test
    void clearGeckoManagersEvictsOnlyAnimatedNonSkinItems() {
        var host = TestHost.host();
        var wearer = new class_746(host.world, UUID.randomUUID());
        // Math.pow works on doubles; the cast to long below turns the result back into an integer
        // key.
        int id = wearer.method_5628();
        assertTrue(id > 1);
        // Key rule as the test expects it: entity id to the seventh power times minus (slot
        // ordinal + 1); for example id 2 with an ordinal of 3 would give 128 * -4 = -512.
        long key = (long) Math.pow(id, 7) * -(class_1304.field_6169.ordinal() + 1);
        var helm = new Armor("t1_helm", true, false);
        // plain and skin share the helmet's id and differ only in their flags, so the flags alone
        // decide which items the eviction touches.
        var plain = new Armor("t1_helm", false, false);
        var skin = new Armor("t1_helm", true, true);
        api.addRenderingEquipment(wearer, helm);
        // Rendering the equipped animated helmet is what creates its manager under key, as the
        // next assertion checks.
        api.renderArmorItem(new class_4587(), new HostDriver.Recorder(), wearer, class_1304.field_6169, 15728880, 0f,
                host.armorFeature.invokeGetModel(class_1304.field_6169), host.armorFeature);
        var managers = ((SingletonAnimatableInstanceCache) helm.getAnimatableInstanceCache()).daldelin$managers();
        assertTrue(managers.containsKey(key), "prepForRender made the manager");
        // Managers for plain and skin are made by hand under the same key, so the eviction can be
        // seen to skip them.
        plain.getAnimatableInstanceCache().getManagerForId(key);
        skin.getAnimatableInstanceCache().getManagerForId(key);
        long otherKey = (long) Math.pow(id + 1, 7) * -(class_1304.field_6169.ordinal() + 1);
        // A second helmet manager under the key of entity id + 1 checks that eviction is limited
        // to the given entity.
        helm.getAnimatableInstanceCache().getManagerForId(otherKey);

        // With a null item list nothing is evicted, not even the helmet's manager.
        api.clearGeckoManagersForEntity(id, null);
        assertTrue(managers.containsKey(key));
        // Given all three items, only the animated non-skin helmet loses key; its manager for the
        // other id and the managers of plain and skin stay.
        api.clearGeckoManagersForEntity(id, List.of(plain, skin, helm));
        assertFalse(managers.containsKey(key));
        assertTrue(managers.containsKey(otherKey));
        assertTrue(((SingletonAnimatableInstanceCache) plain.getAnimatableInstanceCache()).daldelin$managers().containsKey(key));
        assertTrue(((SingletonAnimatableInstanceCache) skin.getAnimatableInstanceCache()).daldelin$managers().containsKey(key));
    }
}
