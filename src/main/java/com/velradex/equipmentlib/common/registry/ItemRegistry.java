package com.velradex.equipmentlib.common.registry;

import com.google.common.collect.Maps;
import com.velradex.equipmentlib.common.EquipmentLib;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * <h1>The {@link ItemRegistry} class is designed to centrally manage item registration for the mod.</h1>
 * <p>
 * It provides methods to register items, retrieve their identifiers, and manage the mod's item group.
 *
 * <p>This class maintains a list of animatable geo items using {@link GeoItem}, which are shown
 * in the mod's item group.</p>
 */
public final class ItemRegistry {
    @NotNull
    public static class_1761 ITEM_GROUP;
    @NotNull
    public static List<GeoItem> ITEMS = Lists.newArrayList();
    @NotNull
    private static final Map<class_1792, class_2960> itemToIdentifier = Maps.newHashMap();

    public static void registry() {
        registerItems();
        registerTab();
    }

    private static void registerItems() {

    }

    private static void registerTab() {
        // ITEM_GROUP is assigned only here, so it stays null until registry() has run.
        ItemRegistry.ITEM_GROUP = FabricItemGroup.builder()
                .method_47321(class_2561.method_43470("EquipmentLib"))
                .method_47320(() -> class_1802.field_8759.method_7854())
                .method_47317((displayContext, entries) -> {
                    // The entries are read from ITEMS each time this lambda runs, so items added
                    // after registerTab still appear. The cast requires every GeoItem in ITEMS to
                    // also be a class_1792, or it throws ClassCastException.
                    ITEMS.forEach(geoItem -> entries.method_45420(((class_1792) geoItem).method_7854()));
                }).method_47324();

        class_2378.method_10230(class_7923.field_44687, class_2960.method_60655(EquipmentLib.MOD_ID, "tab"), ItemRegistry.ITEM_GROUP);
    }

    @NotNull
    public static <I extends class_1792> I registerItem(@NonNull final class_2960 identifier, @NonNull final I item) {
        // If the same item is registered again, its previously recorded identifier is replaced.
        itemToIdentifier.put(item, identifier);
        return class_2378.method_10230(class_7923.field_41178, identifier, item);
    }

    @Nullable
    public static class_2960 getIdentifierOfItem(@NonNull final class_1792 item) {
        // Returns null for any item that never went through registerItem.
        return itemToIdentifier.get(item);
    }
}
