package com.velradex.equipmentlib.client.render;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.cloak.CloakPhysics;
import com.velradex.equipmentlib.client.cloak.FeatherCloakPhysics;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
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
import com.velradex.equipmentlib.common.registry.ItemRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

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
            boolean headDisplay,
            /** Path of the item's id as {@link ItemRegistry} recorded it, or null when unregistered. */
            @Nullable String placementItemId,
            /** Whether the model has cloth or feather-cloak parts. */
            boolean cloakPhysics,
            /** Skin dilation of the item, widening the cloth's body and arm colliders. */
            float collisionDilation
    ) {}

    /** A skin-layer armor item drawn as geometry fitted into one body part. */
    public record FittedArmor(
            @NotNull class_2960 texture,
            float dilation,
            boolean bend
    ) {}

    /** Where an item-display accessory is placed on its part. */
    public enum ItemPose {
        BACK_HAND,
        HAND,
        HAND_RIGHT,
        HAND_BODY,
        HAND_BODY_RIGHT,
        HEAD,
        HIP,
        /** Fixed shield pose. */
        SHIELD
    }

    /** An item-display accessory: renders the real item onto an attachment target. */
    public record ItemDisplayAccessory(
            @NotNull class_1799 stack,
            /** Whether the item is rendered in a hand pose. */
            boolean handPose,
            @NotNull ItemPose pose,
            /** Placement key of the displayed stack ({@link AccessoryTransformStore#key}). */
            @NotNull String transformKey
    ) {
            @NotNull public class_1799 stack() { return stack; }

            ItemDisplayAccessory(@NotNull class_1799 stack, boolean handPose, @NotNull AttachmentTarget target) {
                this(stack, handPose, poseFor(target, handPose), AccessoryTransformStore.key(
                        class_7923.field_41178.method_10221(stack.method_7909()).method_12832(),
                        customModelData(stack)));
            }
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

    /** Skin-layer armor fitted into each body part. */
    private final List<FittedArmor> fitted = new ArrayList<>();

    private float partialTicks;

    /** Copy of the part frame handed to the physics. */
    private final Matrix4f partPose = new Matrix4f();

    /** Arm frames captured while rendering this entity. */
    private final Matrix4f rightArmFrame = new Matrix4f();
    private final Matrix4f leftArmFrame = new Matrix4f();
    private boolean rightArmCaptured;
    private boolean leftArmCaptured;

    /** CPM frames of the player model, captured lazily (@see {@link #cpmFrames()}). */
    private final CpmTransformBridge.FrameSet cpmFrames = new CpmTransformBridge.FrameSet();
    private boolean cpmFramesComputed;

    /** Age plus partial ticks of each entity's last simulated render. */
    private final Map<UUID, Float> lastSimulated = new HashMap<>();
    private boolean allowClothSimulation;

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
        this.fitted.clear();
        this.partialTicks = partialTicks;
        this.rightArmCaptured = false;
        this.leftArmCaptured = false;
        // A second drawing of the entity in the same frame finds its time unchanged.
        final Float last = this.lastSimulated.put(entity.method_5667(), entity.field_6012 + partialTicks);
        this.allowClothSimulation = last == null || last != entity.field_6012 + partialTicks;

        // Accessories are only collected for client players rendered with a player model.
        if (!(entity instanceof class_742) || playerModel == null)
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
                        .add(new ItemDisplayAccessory(ds, di.handPose(), di.target()));
                this.itemPresent = true;
            }
        }

        final List<GeoItem> equipped = EquipmentLibAPI.getInstance().getRenderingEquipments(entity.method_5667());
        if (equipped == null || equipped.isEmpty()) {
            // Nothing is equipped, so no clock is kept either.
            MeshAnimationClock.retainOnly(entity.method_5667(), Set.of());
            return;
        }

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
                        .add(new ItemDisplayAccessory(rawDisplay, false, armor.getDisplayTarget()));
                this.itemPresent = true;
                continue;
            }

            // Skin-layer items are fitted into every body part instead of drawn as meshes.
            if (armor.isSkinLayer()) {
                this.fitted.add(new FittedArmor(EquipmentArmorModels.texture(armor.getIdentifier()),
                        armor.getSkinDilation(), armor.isBendEnabled()));
                continue;
            }

            // Animated items are not handled as mesh accessories.
            if (armor.isAnimated())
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
            final class_2960 itemId = ItemRegistry.getIdentifierOfItem(armor);
            final MeshAccessory entry = new MeshAccessory(id, cm, glow,
                    armor.isBendEnabled(), pose, headDisplay,
                    itemId == null ? null : itemId.method_12832(),
                    CloakPhysics.isSupported(cm) || FeatherCloakPhysics.isSupported(cm),
                    armor.getSkinDilation());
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
        this.fitted.clear();
        this.bendSnapshot = null;
        this.bendSnapshotComputed = false;
        this.cpmFramesComputed = false;
        this.rightArmCaptured = false;
        this.leftArmCaptured = false;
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

    /**
     * CPM frames of {@link #playerModel}, captured at most once per {@link #enter}; {@code null}
     * without a player model. Callers check {@code valid()}.
     */
    public CpmTransformBridge.@Nullable FrameSet cpmFrames() {
        if (this.playerModel == null) return null;
        if (!this.cpmFramesComputed) {
            this.cpmFramesComputed = true;
            this.cpmFrames.capture(this.playerModel);
        }
        return this.cpmFrames;
    }

    /** The current part frame, copied so the physics may keep reading it. */
    public @NotNull Matrix4f partPose(final @NotNull class_4587 matrices) {
        return this.partPose.set(matrices.method_23760().method_23761());
    }

    /** Keeps a copy of an arm's frame for the rest of this entity's render. */
    public void captureArmFrame(final @NotNull AttachmentTarget target, final @NotNull Matrix4f matrix) {
        if (target == AttachmentTarget.RIGHT_ARM) {
            this.rightArmFrame.set(matrix);
            this.rightArmCaptured = true;
        } else if (target == AttachmentTarget.LEFT_ARM) {
            this.leftArmFrame.set(matrix);
            this.leftArmCaptured = true;
        }
    }

    /** The arm frame captured in this render, or {@code null}. */
    public @Nullable Matrix4f armFrame(final @NotNull AttachmentTarget target) {
        if (target == AttachmentTarget.RIGHT_ARM) return this.rightArmCaptured ? this.rightArmFrame : null;
        if (target == AttachmentTarget.LEFT_ARM) return this.leftArmCaptured ? this.leftArmFrame : null;
        return null;
    }

    /** False when the entity is drawn again in the same frame, so that drawing never advances cloth. */
    public boolean allowClothSimulation() {
        return this.allowClothSimulation;
    }

    public float partialTicks() {
        return this.partialTicks;
    }

    /** Whether any skin-layer armor is fitted into the body parts. */
    public boolean hasFittedArmor() {
        return !this.fitted.isEmpty();
    }

    /** Fitted armor for {@code target}: every skin-layer item on each of the six body parts. */
    public @NotNull List<FittedArmor> fittedArmorFor(final @NotNull AttachmentTarget target) {
        return target == AttachmentTarget.WORLD ? List.of() : this.fitted;
    }

    /** A hand pose on BODY draws as HAND_BODY; arms, head and legs take their own poses. */
    static @NotNull ItemPose poseFor(final @NotNull AttachmentTarget target, final boolean handPose) {
        return switch (target) {
            case BODY -> handPose ? ItemPose.HAND_BODY : ItemPose.SHIELD;
            case LEFT_ARM -> ItemPose.HAND;
            case RIGHT_ARM -> ItemPose.HAND_RIGHT;
            case HEAD -> ItemPose.HEAD;
            case LEFT_LEG, RIGHT_LEG -> ItemPose.HIP;
            case WORLD -> ItemPose.SHIELD;
        };
    }

    private static int customModelData(final @NotNull class_1799 stack) {
        final class_9280 data = stack.method_57824(class_9334.field_49637);
        return data == null ? 0 : data.comp_2382();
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
