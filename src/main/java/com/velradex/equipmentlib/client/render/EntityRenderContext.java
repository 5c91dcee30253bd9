package com.velradex.equipmentlib.client.render;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.pose.AnimationClip;
import com.velradex.equipmentlib.client.model.pose.AnimationClips;
import com.velradex.equipmentlib.client.model.pose.AnimationPose;
import com.velradex.equipmentlib.client.model.pose.AnimationPoses;
import com.velradex.equipmentlib.client.model.pose.MeshAnimationClock;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.model.render.CompiledModelRenderer;
import com.velradex.equipmentlib.client.model.texture.AnimatedTextures;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Per-thread context for the entity currently being rendered: its mesh and item-display
 * accessories grouped by rig {@link AttachmentTarget}, entered around the entity's layer
 * submission.
 */
public final class EntityRenderContext {

    /**
     * The id decides de-duplication within a target list, so an entry shared by several bones
     * renders once per target.
     */
    public record MeshAccessory(
            @NotNull class_2960 id,
            @NotNull CompiledModel model,
            boolean hasGlowmask,
            boolean bend,
            /** Starting pose, or null when the item has none. */
            @Nullable AnimationPose pose,
            /** Whether the model is rendered from its {@code head_display} island. */
            boolean headDisplay
    ) {}

    /** An item-display accessory: renders the real item onto an attachment target. */
    public record ItemDisplayAccessory(
            @NotNull class_1799 stack,
            /** Whether the item is rendered in a hand pose. */
            boolean handPose
    ) {
            @NotNull public class_1799 stack() { return stack; }
    }

    /** Starting-pose name selecting the {@code head_display} island instead of a rig-target pose. */
    public static final String HEAD_DISPLAY_MODE = "head";

    /**
     * One reused instance per thread. current() never returns null, and enter must reset all
     * per-entity state.
     */
    private static final ThreadLocal<EntityRenderContext> CURRENT =
            ThreadLocal.withInitial(EntityRenderContext::new);

    private @Nullable class_1309 entity;

    private @Nullable class_4597 vcProvider;

    private @Nullable class_591<?> playerModel;

    /** Mesh accessories grouped by attachment target. */
    private final EnumMap<AttachmentTarget, List<MeshAccessory>> byTarget = new EnumMap<>(AttachmentTarget.class);

    /** Item-display accessories (armor display items and {@link EquipmentLibAPI#getDisplayItems}). */
    private final EnumMap<AttachmentTarget, List<ItemDisplayAccessory>> itemByTarget = new EnumMap<>(AttachmentTarget.class);

    private boolean itemPresent;

    private boolean meshPresent;

    /** Bend snapshot of the player model, captured lazily (@see {@link #bendSnapshot()}). */
    private CompiledModelRenderer.@Nullable BendSnapshot bendSnapshot;

    /** Whether {@link #bendSnapshot} was attempted (a null result means "none to snapshot"). */
    private boolean bendSnapshotComputed;

    public static @NotNull EntityRenderContext current() {
        return CURRENT.get();
    }

    /**
     * Populates the view for {@code entity}'s equipment: groups its display items and active geo
     * items by attachment target.
     */
    public void enter(
            final @NotNull class_1309 entity,
            final @NotNull class_4597 vcProvider,
            final @Nullable class_591<?> playerModel,
            final float partialTicks
    ) {
        // enter does not reset bendSnapshot or bendSnapshotComputed; only leave does. A fresh
        // snapshot therefore needs leave between two enters.
        this.entity = entity;
        this.vcProvider = vcProvider;
        this.playerModel = playerModel;
        this.meshPresent = false;
        this.itemPresent = false;
        this.byTarget.clear();
        this.itemByTarget.clear();

        // Accessories are only collected for client players rendered with a player model.
        if (!((Object) entity instanceof class_742) || playerModel == null)
            return;

        // Display items come before the equipment check, so they show even without equipped items.
        final List<EquipmentLibAPI.DisplayItem> displayItems =
                EquipmentLibAPI.getInstance().getDisplayItems(entity.method_5667());
        // A null or empty list is tolerated. Null or empty stacks are skipped, so itemPresent is
        // only set for a real stack.
        if (displayItems != null && !displayItems.isEmpty()) {
            for (final EquipmentLibAPI.DisplayItem di : displayItems) {
                final class_1799 ds = di.stack();
                if (ds == null || ds.method_7960())
                    continue;
                this.itemByTarget.computeIfAbsent(di.target(), k -> new ArrayList<>(1))
                        .add(new ItemDisplayAccessory(ds, di.handPose()));
                this.itemPresent = true;
            }
        }

        final List<GeoItem> equipped = EquipmentLibAPI.getInstance().getRenderingEquipments(entity.method_5667());
        if (equipped == null || equipped.isEmpty())
            return;

        // Ticks to seconds at 20 per tick, e.g. entity.field_6012 of 100 with partialTicks 0.5
        // gives 5.025.
        final float nowSeconds = (entity.field_6012 + partialTicks) / 20f;
        // Only ids that resolve to a compiled model are kept here. These are the clocks retainOnly
        // preserves.
        final Set<class_2960> equippedMeshIds = new HashSet<>();

        for (final GeoItem item : equipped) {
            if (!(item instanceof EquipmentsArmorItem armor))
                continue;

            // Armor with a display item renders that real item instead of geometry.
            final class_1799 rawDisplay = armor.getDisplayItemStack();
            // A display item takes precedence over geometry. The id never reaches equippedMeshIds,
            // so its clock entry is dropped.
            if (rawDisplay != null && !rawDisplay.method_7960()) {
                this.itemByTarget.computeIfAbsent(armor.getDisplayTarget(), k -> new ArrayList<>(1))
                        .add(new ItemDisplayAccessory(rawDisplay, false));
                this.itemPresent = true;
                continue;
            }

            // Animated and skin-layer items are not handled as mesh accessories.
            if (armor.isAnimated() || armor.isSkinLayer())
                continue;

            final class_2960 id = armor.getIdentifier();
            final Optional<CompiledModel> model = EquipmentArmorModels.get(id);
            if (model.isEmpty())
                continue;
            equippedMeshIds.add(id);

            final boolean glow = EquipmentArmorModels.hasGlowmask(id);
            final String poseName = armor.getStartingPoseName();
            final CompiledModel cm = model.get();
            // The head display mode applies only when the model has a head_display island; it
            // then takes no pose.
            final boolean headDisplay = HEAD_DISPLAY_MODE.equals(poseName)
                    && cm.headDisplay() != null;
            AnimationPose pose = null;
            if (!headDisplay && poseName != null) {
                // A non-empty animation clip wins over a static pose.
                final AnimationClip clip = AnimationClips.get(id, poseName).orElse(null);
                if (clip != null && !clip.isEmpty()) {
                    // Looping clips run on the entity's clock; others from their own start time.
                    final float time = clip.loop() == AnimationClip.LoopMode.LOOP
                            ? nowSeconds
                            : MeshAnimationClock.elapsed(entity.method_5667(), id, nowSeconds);
                    pose = clip.sampleAt(time);
                }
                else
                    pose = AnimationPoses.get(id, poseName).orElse(null);
            }
            // A live animated texture must be tickable before it is drawn this frame.
            AnimatedTextures.ensureRegistered(EquipmentArmorModels.texture(id));
            final MeshAccessory entry = new MeshAccessory(id, cm, glow,
                    armor.isBendEnabled(), pose, headDisplay);
            // Listed under every target a bone attaches to; duplicates are removed below.
            for (final CompiledModel.CompiledBone part : cm.bones()) {
                // The same entry instance is added once per bone. Two bones on one target put it
                // in that list twice.
                this.byTarget.computeIfAbsent(part.target(), k -> new ArrayList<>(2)).add(entry);
            }

            this.meshPresent = true;
        }

        // Drop clock entries of meshes that are no longer equipped.
        MeshAnimationClock.retainOnly(entity.method_5667(), equippedMeshIds);

        // An id may be listed more than once per target — each id must render at most once.
        if (this.meshPresent)
            for (final var slotGroup : this.byTarget.values())
                if (slotGroup.size() > 1) {
                    // removeIf keeps the first entry for each id and preserves order.
                    final HashSet<class_2960> seen = new HashSet<>(slotGroup.size());
                    slotGroup.removeIf(acc -> !seen.add(acc.id));
                }
    }

    /**
     * Drops the entity, buffer provider and model references, and resets the bend snapshot so the
     * next entity computes its own.
     */
    public void leave() {
        this.entity = null;
        this.vcProvider = null;
        this.playerModel = null;
        this.byTarget.clear();
        this.meshPresent = false;
        this.itemByTarget.clear();
        this.itemPresent = false;
        this.bendSnapshot = null;
        this.bendSnapshotComputed = false;
    }

    /**
     * Lazily captures the bend state of {@link #playerModel} via
     * {@link CompiledModelRenderer#snapshotBend}, at most once per {@link #enter}; {@code null}
     * without a player model.
     */
    public CompiledModelRenderer.@Nullable BendSnapshot bendSnapshot() {
        // A separate flag is needed because null is a valid computed result; without it a null
        // snapshot would be recomputed every call.
        if (!this.bendSnapshotComputed) {
            this.bendSnapshotComputed = true;
            this.bendSnapshot = this.playerModel != null
                    ? CompiledModelRenderer.snapshotBend(this.playerModel) : null;
        }
        return this.bendSnapshot;
    }

    public @Nullable class_1309 entity() {
        return this.entity;
    }

    public @Nullable class_4597 vcProvider() {
        return this.vcProvider;
    }

    public @Nullable class_591<?> playerModel() {
        return this.playerModel;
    }

    /** Whether any active geo item injects mesh accessories — the render fast-path gate. */
    public boolean hasMeshAccessories() {
        return this.meshPresent;
    }

    /** Mesh accessories hanging off {@code target}'s bones, or empty. */
    public @NotNull List<MeshAccessory> accessoriesFor(final @NotNull AttachmentTarget target) {
        final List<MeshAccessory> list = this.byTarget.get(target);
        // Present lists are the live internal lists, while absent targets get an immutable empty
        // list, so callers must not modify either.
        return list != null ? list : List.of();
    }

    /** Whether any item-display accessories are present — the item-render fast-path gate. */
    public boolean hasItemAccessories() {
        return this.itemPresent;
    }

    /** Item-display accessories for {@code target}, or empty. */
    public @NotNull List<ItemDisplayAccessory> itemAccessoriesFor(final @NotNull AttachmentTarget target) {
        final List<ItemDisplayAccessory> list = this.itemByTarget.get(target);
        return list != null ? list : List.of();
    }

    /**
     * Instances are created only through the thread-local in current().
     */
    private EntityRenderContext() {}

}
