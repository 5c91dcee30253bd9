/*
 * Keeps a single shared registry of per-entity rendering state, keyed by entity UUID, and forwards
 * armor and hand-item rendering to two renderer objects it owns. Callers add or remove GeoItems
 * and animation names through paired methods that take either an entity or its UUID; the entity
 * forms just pass on the entity's UUID. Display items and main/offhand items are replaced whole or
 * removed through setters. All five maps are concurrent, so reads and writes may come from
 * different threads, and clearForUuid or clearAll drop entries, while clearGeckoManagersForEntity
 * separately evicts GeckoLib animation managers by numeric entity id.
 */
package com.velradex.equipmentlib.api;

import com.velradex.equipmentlib.api.renderer.EquipmentArmorItemRenderer;
import com.velradex.equipmentlib.api.renderer.EquipmentItemRenderer;
import com.velradex.equipmentlib.client.mixins.armor.accessors.SingletonAnimatableInstanceCacheAccessor;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.common.items.EquipmentsHandItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.NonNull;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3881;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_759;
import net.minecraft.class_811;
import net.minecraft.class_970;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

/**
 * Public API surface for interoperating with equipment_lib's dynamic equipment state.
 *
 * <p>Holds the runtime registries (rendering armor pieces, freezed animations, display items,
 * equipped hand items) keyed by entity UUID.
 */
public final class EquipmentLibAPI {

    /** Item stack shown at an attachment target, optionally in hand pose. */
    public record DisplayItem(@NotNull class_1799 stack, @NotNull AttachmentTarget target, boolean handPose) {
        /**
         * Shorthand for a non-hand-pose display: handPose is always false here.
         */
        public DisplayItem(@NotNull class_1799 stack, @NotNull AttachmentTarget target) {
            this(stack, target, false);
        }

        /** Placement offset (blocks), rotation (degrees, applied X, Y, Z) and uniform scale. */
        public record Transform(float tx, float ty, float tz, float rotX, float rotY, float rotZ, float scale) {
        }
    }

    /**
     * Used only to warn when evicting a GeckoLib manager fails.
     */
    @NotNull
    private static final Logger LOGGER = LoggerFactory.getLogger(EquipmentLibAPI.class);

    /**
     * Lombok generates a static getInstance() for this static field; the field is not final, so
     * every caller shares whatever object it holds.
     */
    @Getter
    @NotNull
    private static EquipmentLibAPI instance = new EquipmentLibAPI();

    /**
     * Every armor render call on this object is delegated here, so one renderer serves all
     * entities.
     */
    @NotNull
    private final EquipmentArmorItemRenderer equipmentArmorItemRenderer = new EquipmentArmorItemRenderer();

    /**
     * Every hand-item render call on this object is delegated here.
     */
    @NotNull
    private final EquipmentItemRenderer equipmentItemRenderer = new EquipmentItemRenderer();

    /**
     * Lists are created on the first add as CopyOnWriteArrayList, so readers can iterate while
     * others add or remove. A list left empty by removals stays in the map until clearForUuid or
     * clearAll.
     */
    @Getter
    @NotNull
    private final Map<UUID, List<GeoItem>> renderingEquipmentsOfUUID = new ConcurrentHashMap<>();

    /**
     * Same lifecycle as the rendering map: created on the first add, duplicates skipped, and empty
     * lists kept.
     */
    @Getter
    @NotNull
    private final Map<UUID, List<String>> freezedAnimationsOfUUID = new ConcurrentHashMap<>();

    /** Display items per entity UUID. */
    @Getter
    @NotNull
    private final Map<UUID, List<DisplayItem>> displayItemsOfUUID = new ConcurrentHashMap<>();

    /** Per-entity held main-hand EquipmentsHandItem. */
    @NotNull
    private final Map<UUID, EquipmentsHandItem> mainHandItemByUuid = new ConcurrentHashMap<>();

    /** Per-entity held offhand EquipmentsHandItem. */
    @NotNull
    private final Map<UUID, EquipmentsHandItem> offHandItemByUuid = new ConcurrentHashMap<>();

    /**
     * Returns the stored list itself, or null when none is set; an empty list is never stored
     * because the setter removes the entry instead.
     */
    @Nullable
    public List<DisplayItem> getDisplayItems(@NonNull UUID uuid) {
        return this.displayItemsOfUUID.get(uuid);
    }

    /** Full-list replacement for display items; a null or empty list removes the entry. */
    public void setDisplayItems(@NonNull UUID uuid, @Nullable List<DisplayItem> items) {
        // A non-empty list is stored as given, so later changes the caller makes to it are seen by
        // getDisplayItems.
        if (items == null || items.isEmpty()) this.displayItemsOfUUID.remove(uuid);
        else this.displayItemsOfUUID.put(uuid, items);
    }

    /**
     * Null means no hand item was set for this entity or it was cleared.
     */
    @Nullable
    public EquipmentsHandItem getMainHandItem(@NonNull UUID uuid) {
        return this.mainHandItemByUuid.get(uuid);
    }

    /**
     * Null means no offhand item was set for this entity or it was cleared.
     */
    @Nullable
    public EquipmentsHandItem getOffHandItem(@NonNull UUID uuid) {
        return this.offHandItemByUuid.get(uuid);
    }

    /** Sets/removes the main-hand item for the given entity. */
    public void setMainHandItem(@NonNull UUID uuid, @Nullable EquipmentsHandItem item) {
        // Null is mapped to removal because ConcurrentHashMap rejects null values.
        if (item == null) this.mainHandItemByUuid.remove(uuid);
        else this.mainHandItemByUuid.put(uuid, item);
    }

    /** Sets/removes the offhand item for the given entity. */
    public void setOffHandItem(@NonNull UUID uuid, @Nullable EquipmentsHandItem item) {
        // Same null-means-remove rule as the main-hand setter.
        if (item == null) this.offHandItemByUuid.remove(uuid);
        else this.offHandItemByUuid.put(uuid, item);
    }

    /**
     * Looks up by the entity's UUID, so it sees the same list as the UUID overload.
     */
    @Nullable
    public List<GeoItem> getRenderingEquipments(@NonNull class_1297 entity) {
        return this.getRenderingEquipments(entity.method_5667());
    }

    @Nullable
    public List<GeoItem> getRenderingEquipments(@NonNull UUID uuid) {
        return this.renderingEquipmentsOfUUID.get(uuid);
    }

    public void addRenderingEquipment(@NonNull class_1297 entity, @NonNull GeoItem geoItem) {
        this.addRenderingEquipment(entity.method_5667(), geoItem);
    }

    public void addRenderingEquipment(@NonNull UUID uuid, @NonNull GeoItem geoItem) {
        // computeIfAbsent creates at most one list per UUID even if two threads add at once.
        @NonNull List<GeoItem> geoItems = this.renderingEquipmentsOfUUID
                .computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());

        // Keeps each GeoItem at most once per entity, compared with equals; re-adding an item
        // already present does nothing.
        if (geoItems.contains(geoItem) == false) geoItems.add(geoItem);
    }

    public void removeRenderingEquipment(@NonNull class_1297 entity, @NonNull GeoItem geoItem) {
        this.removeRenderingEquipment(entity.method_5667(), geoItem);
    }

    public void removeRenderingEquipment(@NonNull UUID uuid, @NonNull GeoItem geoItem) {
        // An unknown UUID is a no-op, and removing the last item leaves an empty list mapped.
        @Nullable List<GeoItem> geoItems = this.getRenderingEquipments(uuid);

        if (geoItems != null) geoItems.remove(geoItem);
    }

    @Nullable
    public List<String> getFreezedAnimations(@NonNull class_1297 entity) {
        return this.getFreezedAnimations(entity.method_5667());
    }

    @Nullable
    public List<String> getFreezedAnimations(@NonNull UUID uuid) {
        return this.freezedAnimationsOfUUID.get(uuid);
    }

    public void addFreezedAnimations(@NonNull class_1297 entity, @NonNull String animationName) {
        this.addFreezedAnimations(entity.method_5667(), animationName);
    }

    public void addFreezedAnimations(@NonNull UUID uuid, @NonNull String animationName) {
        // Shares the lazy-list pattern of addRenderingEquipment.
        @NonNull List<String> animationNames = this.freezedAnimationsOfUUID
                .computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>());

        // An animation name appears once per entity no matter how often it is added.
        if (animationNames.contains(animationName) == false) animationNames.add(animationName);
    }

    public void removeFreezedAnimations(@NonNull class_1297 entity, @NonNull String animationName) {
        this.removeFreezedAnimations(entity.method_5667(), animationName);
    }

    public void removeFreezedAnimations(@NonNull UUID uuid, @NonNull String animationName) {
        // An unknown UUID or an absent name leaves the map unchanged.
        @Nullable List<String> animationNames = this.getFreezedAnimations(uuid);

        if (animationNames != null) animationNames.remove(animationName);
    }

    /** Drops every cached per-entity entry for {@code uuid}. */
    public void clearForUuid(@NonNull UUID uuid) {
        // Covers all five maps but not GeckoLib managers, which are keyed by int entity id and
        // need clearGeckoManagersForEntity.
        this.renderingEquipmentsOfUUID.remove(uuid);
        this.freezedAnimationsOfUUID.remove(uuid);
        this.mainHandItemByUuid.remove(uuid);
        this.offHandItemByUuid.remove(uuid);
        this.displayItemsOfUUID.remove(uuid);
    }

    /** Drops GeckoLib singleton manager entries for {@code entityId}. Idempotent. */
    public void clearGeckoManagersForEntity(int entityId,
                                            @Nullable Iterable<GeoItem> renderables) {
        // No renderables means nothing to evict.
        if (renderables == null) return;
        for (var r : renderables) {
            // Only animated armor items that are not skin layers are processed; every other
            // GeoItem is skipped.
            if (r instanceof EquipmentsArmorItem ai) {
                if (ai.isAnimated() && !ai.isSkinLayer()) {
                    try {
                        class_1304 slot = ai.method_48398().method_48399();
                        // Rebuilds the manager key GeckoLib uses for this entity and slot
                        long key = (long) Math.pow(entityId, 7) * -(slot.ordinal() + 1);
                        AnimatableInstanceCache cache = ai.getAnimatableInstanceCache();
                        // Only singleton caches expose the managers map, through the accessor
                        // mixin; other cache types are left alone.
                        if (cache instanceof SingletonAnimatableInstanceCache) {
                            var acc = (SingletonAnimatableInstanceCacheAccessor) cache;
                            // Removing a key that is already gone does nothing, which is why
                            // repeated calls are harmless.
                            acc.daldelin$managers().remove(key);
                        }
                    } catch (Throwable t) {
                        // Any failure for one item is logged and the loop moves on to the next
                        // renderable.
                        LOGGER.warn("Failed to evict geckolib manager for {} (entity {}): {}",
                                ai.getIdentifier(), entityId, t.toString());
                    }
                }
            }
        }
    }

    /** Clears every per-entity registry entry. */
    public void clearAll() {
        // Like clearForUuid for every UUID at once; GeckoLib managers are again untouched.
        this.renderingEquipmentsOfUUID.clear();
        this.freezedAnimationsOfUUID.clear();
        this.mainHandItemByUuid.clear();
        this.offHandItemByUuid.clear();
        this.displayItemsOfUUID.clear();
    }

    /**
     * Pure pass-through to the armor renderer; this object adds no state or checks.
     */
    public <T extends class_1309, M extends class_572<T>, A extends class_572<T>> void renderArmorItem(
            @NonNull class_4587 matrices,
            @NonNull class_4597 vertexConsumers,
            @NonNull T entity,
            @NonNull class_1304 armorSlot,
            int light,
            float partialTicks,
            @NonNull A originalModel,
            @NonNull class_970<T, M, A> armorItemRenderer
    ) {
        this.equipmentArmorItemRenderer.renderArmorItem(
                matrices,
                vertexConsumers,
                entity,
                armorSlot,
                light,
                partialTicks,
                originalModel,
                armorItemRenderer
        );
    }

    /**
     * Pure pass-through to the hand-item renderer with the same arguments in the same order.
     */
    public <T extends class_1309, M extends class_583<T> & class_3881> void renderHandItem(
            @NonNull class_759 heldItemRenderer,
            @NonNull T entity,
            @NonNull class_1799 stack,
            @NonNull class_811 renderMode,
            @NonNull class_1268 hand,
            @NonNull class_4587 matrices,
            @NonNull class_4597 vertexConsumers,
            int light,
            int overlay
    ){
        this.equipmentItemRenderer.renderHandItem(
                heldItemRenderer,
                entity,
                stack,
                renderMode,
                hand,
                matrices,
                vertexConsumers,
                light,
                overlay
        );
    }

}
