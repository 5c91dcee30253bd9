/*
 * Draws extra geometry on each vanilla player model part as that part renders: compiled mesh
 * accessories, fitted armor layers and item stacks, all read from the per-entity render context.
 * render maps the part to an attachment target. For each mesh accessory it pushes the matrix
 * stack, applies a per-player fit and an optional head correction, drives or pauses cloth and
 * feather physics, draws a base pass and a glowmask pass, and then pops. Fitted armor is drawn
 * next in the part frame. Item accessories come last, placed either by a stored custom transform
 * or by a pose-specific chain of translations, rotations and scales. Fit and placement keys are
 * reported to the transform store only for the entity the client instance holds in field_1724.
 */
package com.velradex.equipmentlib.client.render;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.cloak.CloakPhysics;
import com.velradex.equipmentlib.client.cloak.FeatherCloakPhysics;
import com.velradex.equipmentlib.client.debug.AccessoryFitStore;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformStore;
import com.velradex.equipmentlib.client.debug.ItemDisplayDebugConfig;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.model.render.CompiledModelRenderer;
import com.velradex.equipmentlib.client.model.texture.AnimatedTextures;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_918;

/**
 * Renders mesh, fitted-armor and item accessories attached to player model parts.
 */
public final class AccessoryRenderBridge {

    /**
     * Keys in the form produced by headMeshTransformKey (each with the "mesh_" prefix). A head
     * accessory whose key is listed takes the head-display path even when it does not ask for it,
     * provided its model has a head display.
     */
    private static final Set<String> ADJUSTABLE_HEAD_MESH_KEYS = Set.of(
            "mesh_sigareta_4",
            "mesh_sigareta_5",
            "mesh_small_siga_daldelin",
            "mesh_cibarka_big_daldelin");

    private AccessoryRenderBridge() {
    }

    /**
     * Runs once per model part with that part's current matrix stack. Mesh accessories draw first,
     * then fitted armor, then items. It returns early when the context has none of the three
     * kinds, when there is no player model, when the part maps to no target or when there is no
     * vertex consumer provider.
     */
    public static void render(class_630 self, class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        EntityRenderContext ctx = EntityRenderContext.current();
        if (!ctx.hasMeshAccessories() && !ctx.hasFittedArmor() && !ctx.hasItemAccessories()) return;

        class_591<?> playerModel = ctx.playerModel();
        if (playerModel == null) return;
        // Outer layer parts map to a target only when the main part is hidden, so an accessory is
        // not drawn twice for one limb.
        AttachmentTarget target = targetForPart(self, playerModel);
        if (target == null) return;
        // Remember the current arm frame in the render context.
        if (target == AttachmentTarget.RIGHT_ARM || target == AttachmentTarget.LEFT_ARM) {
            // The arm frame is captured before the provider check, so it is stored even on frames
            // where nothing gets drawn.
            ctx.captureArmFrame(target, matrices.method_23760().method_23761());
        }

        class_4597 vcProvider = ctx.vcProvider();
        if (vcProvider == null) return;

        // Each accessory sits inside its own push/pop, so its fit, head correction and
        // head-display transforms never leak into the next accessory, the fitted armor or the
        // items.
        for (EntityRenderContext.MeshAccessory accessory : ctx.accessoriesFor(target)) {
            matrices.method_22903();
            try {
                // Per-accessory "fitting" (xyz+rot+scale) - same AccessoryFitStore as for items.
                EquipmentLibAPI.DisplayItem.Transform fit =
                        AccessoryFitStore.effective(
                                ctx.entity() == null ? null : ctx.entity().method_5667(),
                                headMeshTransformKey(accessory));
                // The fit key is reported only when a fit exists for this entity and accessory.
                if (fit != null) {
                    noteSeen(ctx.entity(), AccessoryFitStore.key(
                            ctx.entity().method_5667(), headMeshTransformKey(accessory)));
                }
                // The fit is applied before any physics update or draw, so the physics pose from
                // ctx.partPose and every pass below already include it; a null fit leaves the
                // stack unchanged.
                applyFitting(matrices, fit);

                // null -> no bend snapshot, the bone is rendered unbent.
                CompiledModelRenderer.BendSnapshot bend = accessory.bend() ? ctx.bendSnapshot() : null;
                class_1309 entity = ctx.entity();
                // Only HEAD accessories get a key, and it is still null when headMeshTransformKey
                // rejects the name.
                String transformKey = target == AttachmentTarget.HEAD ? headMeshTransformKey(accessory) : null;
                // Example: a HEAD accessory with key "mesh_sigareta_4" has a model head display
                // but headDisplay() false; the set lookup still makes headDisplay true.
                boolean headDisplay = target == AttachmentTarget.HEAD
                        && accessory.model().headDisplay() != null
                        && (accessory.headDisplay() || (transformKey != null && ADJUSTABLE_HEAD_MESH_KEYS.contains(transformKey)));
                EquipmentLibAPI.DisplayItem.Transform headCorrection = null;
                // The correction is looked up and its key reported for every keyed head mesh, but
                // it is applied only on the head-display path further down.
                if (transformKey != null) {
                    headCorrection = HeadMeshTransformStore.effective(
                            entity == null ? null : entity.method_5667(),
                            transformKey);
                    noteSeen(entity, transformKey);
                }
                // Head-display accessories never run physics, and physics needs an entity to key
                // its state.
                boolean physicsEnabled = !accessory.headDisplay()
                        && accessory.cloakPhysics() && entity != null;
                // Cloth is limited to the BODY target here. Feather support is not, so
                // featherTransform can still be read on other targets, while feather update and
                // pause run only on BODY.
                boolean clothSupported = physicsEnabled && target == AttachmentTarget.BODY
                        && CloakPhysics.isSupported(accessory.model());
                boolean featherSupported = physicsEnabled
                        && FeatherCloakPhysics.isSupported(accessory.model());
                // Cloth simulation only runs when the context allows it; otherwise it is paused.
                boolean clothActive = clothSupported && ctx.allowClothSimulation();
                // When the context disallows simulation, a supported cloak is paused for this
                // entity and accessory id instead of being advanced.
                if (clothActive) {
                    CloakPhysics.update(entity, accessory.id(), accessory.model(), playerModel,
                            ctx.partPose(matrices), bend, accessory.collisionDilation(),
                            ctx.cpmFrames(), ctx.partialTicks());
                } else if (clothSupported) {
                    CloakPhysics.pause(entity, accessory.id());
                }
                if (featherSupported && target == AttachmentTarget.BODY) {
                    if (ctx.allowClothSimulation()) {
                        FeatherCloakPhysics.update(entity, accessory.id(), accessory.model(),
                                ctx.partPose(matrices), ctx.partialTicks());
                    } else {
                        FeatherCloakPhysics.pause(entity, accessory.id());
                    }
                }
                // The feather bone transform is handed to the bone renderer in both the base pass
                // and the glowmask pass.
                CompiledModelRenderer.BoneTransform featherTransform = featherSupported
                        ? FeatherCloakPhysics.transform(entity, accessory.id(), accessory.model())
                        : null;

                // The head correction moves the head mesh in the head frame, before the head-display
                // steps; with a head display every draw below takes it.
                if (headDisplay) applyFitting(matrices, headCorrection);

                // A head display with more than one texture reference draws once per texture
                // index, each into its own render layer. Every other case draws once with the
                // texture derived from the accessory id.
                List<class_2960> texRefs = accessory.model().textureRefs();
                if (headDisplay && texRefs != null && texRefs.size() > 1) {
                    for (int textureIndex = 0; textureIndex < texRefs.size(); textureIndex++) {
                        class_2960 texture = texRefs.get(textureIndex);
                        // The texture is registered before its buffer is requested, so the render
                        // layer can resolve it.
                        AnimatedTextures.ensureRegistered(texture);
                        class_4588 vc = vcProvider.getBuffer(EquipmentArmorModels.armorRenderLayer(texture));
                        CompiledModelRenderer.renderHeadDisplay(accessory.model(), matrices, vc, light,
                                class_4608.field_21444, -1, textureIndex);
                    }
                } else {
                    class_2960 texture = EquipmentArmorModels.texture(accessory.id());
                    class_4588 vc = vcProvider.getBuffer(EquipmentArmorModels.armorRenderLayer(texture));
                    if (headDisplay) {
                        CompiledModelRenderer.renderHeadDisplay(accessory.model(), matrices, vc, light,
                                class_4608.field_21444, -1, -1);
                    } else {
                        // Non-head-display meshes are drawn in the part frame with the optional
                        // bend, the accessory pose, the cloth flag and the feather transform.
                        CompiledModelRenderer.renderInPartFrameWithBend(accessory.model(), target, matrices, vc, light,
                                class_4608.field_21444, -1, bend, accessory.pose(), clothActive, featherTransform);
                        // The simulated cloak is drawn after the static bones, masked by the alpha
                        // mask of the same base texture.
                        if (clothActive) {
                            CloakPhysics.render(entity, accessory.id(), accessory.model(), matrices, vc, light,
                                    class_4608.field_21444, -1, EquipmentArmorModels.alphaMask(texture));
                            if (featherSupported && target == AttachmentTarget.BODY) {
                                FeatherCloakPhysics.renderCape(entity, accessory.id(), accessory.model(),
                                        matrices, vc, light, class_4608.field_21444, -1);
                            }
                        }
                    }
                }

                // The glowmask pass repeats the base branching with the glowmask layer and a fixed
                // light value in place of the scene light. A multi-texture head display still gets
                // a single glowmask draw with texture index -1.
                if (accessory.hasGlowmask()) {
                    class_2960 texture = EquipmentArmorModels.glowmask(accessory.id());
                    class_4588 vc = vcProvider.getBuffer(EquipmentArmorModels.glowmaskRenderLayer(texture));
                    if (headDisplay) {
                        CompiledModelRenderer.renderHeadDisplay(accessory.model(), matrices, vc, 15728640,
                                class_4608.field_21444, -1, -1);
                    } else {
                        CompiledModelRenderer.renderInPartFrameWithBend(accessory.model(), target, matrices, vc, 15728640,
                                class_4608.field_21444, -1, bend, accessory.pose(), clothActive, featherTransform);
                        if (clothActive) {
                            // The alpha mask here comes from the base texture, not from the
                            // glowmask texture.
                            CloakPhysics.render(entity, accessory.id(), accessory.model(), matrices, vc, 15728640,
                                    class_4608.field_21444, -1, EquipmentArmorModels.alphaMask(
                                            EquipmentArmorModels.texture(accessory.id())));
                            if (featherSupported && target == AttachmentTarget.BODY) {
                                FeatherCloakPhysics.renderCape(entity, accessory.id(), accessory.model(),
                                        matrices, vc, 15728640, class_4608.field_21444, -1);
                            }
                        }
                    }
                }
            } finally {
                matrices.method_22909();   // balance push/pop
            }
        }

        // Fitted armor pieces: geometry inserted into this body part, drawn with the armor texture.
        for (EntityRenderContext.FittedArmor fitted : ctx.fittedArmorFor(target)) {
            // Fitted armor adds no transforms, so it needs no push/pop and draws in the part frame
            // left behind by the balanced mesh loop.
            CompiledModelRenderer.BendSnapshot bend = fitted.bend() ? ctx.bendSnapshot() : null;
            class_4588 fittedVc = vcProvider.getBuffer(EquipmentArmorModels.armorRenderLayer(fitted.texture()));
            CompiledModelRenderer.renderFittedLayer(target, fitted.dilation(), matrices, fittedVc, light,
                    class_4608.field_21444, -1, bend);
        }

        // Item-display accessories, positioned according to their pose.
        List<EntityRenderContext.ItemDisplayAccessory> items = ctx.itemAccessoriesFor(target);
        class_1309 entity = ctx.entity();
        // Items need the entity, since the item renderer is given it and its world.
        if (items.isEmpty() || entity == null) return;

        class_918 itemRenderer = class_310.method_1551().method_1480();
        for (EntityRenderContext.ItemDisplayAccessory accessory : items) {
            class_1799 displayStack = accessory.stack();
            // A transform key with the "fithead_" prefix is renamed to a head fit model; for
            // example, "fithead_a" becomes "head_a". Any other key yields null.
            String fitModel = accessory.transformKey() != null
                    && accessory.transformKey().startsWith("fithead_")
                    ? "head_" + accessory.transformKey().substring("fithead_".length()) : null;
            if (fitModel != null) {
                // For fit-head accessories the context stack is replaced by the player's stored
                // head stack. An empty stack skips the item before any push, so the stack stays
                // balanced.
                displayStack = AccessoryFitStore.headStack(
                        entity.method_5667(), fitModel);
                if (displayStack.method_7960()) continue;
            }
            matrices.method_22903();
            try {
                // The fit is applied first, so a custom transform or a pose chain builds on top of
                // it.
                applyFitting(matrices, AccessoryFitStore.effective(
                        entity.method_5667(), fitModel));
                noteSeen(entity, AccessoryFitStore.key(
                        entity.method_5667(), fitModel));
                // Both the fit key and the placement key are reported, so the pose editor can list
                // either one.
                noteSeen(entity, accessory.transformKey());
                EquipmentLibAPI.DisplayItem.Transform customTransform =
                        AccessoryTransformStore.effective(
                                entity.method_5667(), accessory.transformKey());
                // A stored custom transform replaces the whole pose chain. The continue still runs
                // the finally block, so the pop happens.
                if (customTransform != null) {
                    applyCustomTransform(matrices, displayStack, customTransform, vcProvider, entity, itemRenderer, light);
                    continue;
                }
                switch (accessory.pose()) {
                    case BACK_HAND -> {
                        matrices.method_46416(
                                ItemDisplayDebugConfig.txBackHand,
                                ItemDisplayDebugConfig.tyBackHand,
                                ItemDisplayDebugConfig.tzBackHand);
                        matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotXBackHand));
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotYBackHand));
                        matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZBackHand));
                        float scale = ItemDisplayDebugConfig.scaleBackHand;
                        matrices.method_22905(scale, scale, scale);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4323, true, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    case HAND -> {
                        // HAND offsets to the left side before the shared chain; HAND_RIGHT below
                        // uses the mirrored x offset, and the HAND_BODY variants skip this offset.
                        matrices.method_46416(-0.11875f, -0.75f, 0.0f);
                        applyHandPoseChain(matrices, false);
                        matrices.method_46416(ItemDisplayDebugConfig.txHandLeftIn, 0.0F, 0.0F);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4323, true, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    case HAND_RIGHT -> {
                        matrices.method_46416(0.11875f, -0.75f, 0.0f);
                        applyHandPoseChain(matrices, true);
                        matrices.method_46416(ItemDisplayDebugConfig.txHandRightIn, 0.0F, 0.0F);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4323, true, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    case HAND_BODY -> {
                        applyHandPoseChain(matrices, false);
                        matrices.method_46416(ItemDisplayDebugConfig.txHandLeftIn, 0.0F, 0.0F);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4323, true, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    case HAND_BODY_RIGHT -> {
                        applyHandPoseChain(matrices, true);
                        matrices.method_46416(ItemDisplayDebugConfig.txHandRightIn, 0.0F, 0.0F);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4323, true, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    // After the configurable head transform comes a fixed tail: shift down 0.25,
                    // turn 180 degrees about Y, then scale by 0.625 with Y and Z negated. The draw
                    // uses a different render mode and a false flag than the hand poses.
                    case HEAD -> {
                        matrices.method_46416(ItemDisplayDebugConfig.txHead, ItemDisplayDebugConfig.tyHead, ItemDisplayDebugConfig.tzHead);
                        matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotXHead));
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotYHead));
                        matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZHead));
                        float scale = ItemDisplayDebugConfig.scaleHead;
                        matrices.method_22905(scale, scale, scale);
                        matrices.method_46416(0.0f, -0.25f, 0.0f);
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
                        matrices.method_22905(0.625f, -0.625f, -0.625f);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4316, false, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    // HIP uses the same initial offset as HAND, its own config transform and the
                    // same fixed tail as HEAD.
                    case HIP -> {
                        matrices.method_46416(-0.11875f, -0.75f, 0.0f);
                        matrices.method_46416(ItemDisplayDebugConfig.txHip, ItemDisplayDebugConfig.tyHip,
                                ItemDisplayDebugConfig.tzHip);
                        matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotXHip));
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotYHip));
                        matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZHip));
                        float scale = ItemDisplayDebugConfig.scaleHip;
                        matrices.method_22905(scale, scale, scale);
                        matrices.method_46416(0.0f, -0.25f, 0.0f);
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
                        matrices.method_22905(0.625f, -0.625f, -0.625f);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4316, false, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                    // Covers every pose not matched above and draws with a third render mode.
                    default -> {
                        // Fixed shield constants only; no editable config value touches the default pose.
                        matrices.method_46416(ItemDisplayDebugConfig.tx, ItemDisplayDebugConfig.ty, ItemDisplayDebugConfig.tz);
                        matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotX));
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotY));
                        matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZ));
                        float s = ItemDisplayDebugConfig.scale;
                        matrices.method_22905(s, s, s);
                        itemRenderer.method_23177(entity, displayStack, class_811.field_4315, false, matrices, vcProvider,
                                entity.method_37908(), light, class_4608.field_21444, 0);
                    }
                }
            } finally {
                // Runs on normal exit and after the custom-transform continue alike.
                matrices.method_22909();
            }
        }
    }

    /**
     * Builds the key from placementItemId, or from the last segment of the accessory id's path
     * when that is null or blank. The name is trimmed and lower-cased in the root locale, and
     * "mesh_" is prepended only when every character is in a-z, 0-9 or underscore. Example: path
     * "acc/Top_Hat" gives "mesh_top_hat", while "top-hat" gives null.
     */
    private static String headMeshTransformKey(EntityRenderContext.MeshAccessory accessory) {
        String itemId = accessory.placementItemId();
        if (itemId == null || itemId.isBlank()) {
            String modelPath = accessory.id().method_12832();
            int slash = modelPath.lastIndexOf('/');
            itemId = slash >= 0 ? modelPath.substring(slash + 1) : modelPath;
        }
        String normalized = itemId.trim().toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_]+") ? "mesh_" + normalized : null;
    }

    /** Vanilla part -> {@link AttachmentTarget}: the main parts match first; the outer layer parts
     *  only count when the corresponding main part is hidden. */
    public static AttachmentTarget targetForPart(class_630 part, class_591<?> model) {
        if (part == model.field_3394) return AttachmentTarget.HEAD;
        if (part == model.field_3483) return AttachmentTarget.BODY;
        if (part == model.field_3486) return AttachmentTarget.RIGHT_ARM;
        if (part == model.field_3484) return AttachmentTarget.LEFT_ARM;
        if (part == model.field_3479) return AttachmentTarget.RIGHT_LEG;
        if (part == model.field_3482) return AttachmentTarget.LEFT_LEG;
        // Outer layer parts stand in for hidden main parts.
        if (part == model.field_3398 && !model.field_3394.field_3665) return AttachmentTarget.HEAD;
        if (part == model.field_3391 && !model.field_3483.field_3665) return AttachmentTarget.BODY;
        if (part == model.field_3401 && !model.field_3486.field_3665) return AttachmentTarget.RIGHT_ARM;
        if (part == model.field_27433 && !model.field_3484.field_3665) return AttachmentTarget.LEFT_ARM;
        if (part == model.field_3392 && !model.field_3479.field_3665) return AttachmentTarget.RIGHT_LEG;
        if (part == model.field_3397 && !model.field_3482.field_3665) return AttachmentTarget.LEFT_LEG;
        // Null means the part is not a tracked limb, or it is an outer layer whose main part is
        // visible; render then draws nothing.
        return null;
    }

    /** Notes a placement or fit key for the pose editor. The key is recorded only for the entity
     *  held in method_1551().field_1724, not for every rendered entity; a null key is ignored. */
    private static void noteSeen(class_1309 entity, String key) {
        if (entity != null && entity == class_310.method_1551().field_1724) {
            AccessoryTransformStore.noteSeen(key);
        }
    }

    /** Apply the per-accessory "fitting" (xyz -> rot -> scale), same as for item accessories. */
    private static void applyFitting(class_4587 matrices,
            EquipmentLibAPI.DisplayItem.Transform t) {
        // The order is translate, rotate X, rotate Y, rotate Z, then scale. Because scale comes
        // last, it does not stretch the offset: with tx 1 and scale 2, the item moves one unit and
        // then doubles in size.
        if (t == null) return;
        matrices.method_46416(t.tx(), t.ty(), t.tz());
        matrices.method_22907(class_7833.field_40714.rotationDegrees(t.rotX()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(t.rotY()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(t.rotZ()));
        matrices.method_22905(t.scale(), t.scale(), t.scale());
    }

    /** Custom override for one item accessory — its own xyz/rot/scale, applied on
     *  top of the fitting transform. */
    private static void applyCustomTransform(class_4587 matrices,
            class_1799 stack,
            EquipmentLibAPI.DisplayItem.Transform t,
            class_4597 vcProvider, class_1309 entity, class_918 itemRenderer, int light) {
        // Uses the same translate-rotate-scale order as applyFitting, but the transform is never
        // null here. It then draws with the hand render mode whatever the accessory's pose is.
        matrices.method_46416(t.tx(), t.ty(), t.tz());
        matrices.method_22907(class_7833.field_40714.rotationDegrees(t.rotX()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(t.rotY()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(t.rotZ()));
        matrices.method_22905(t.scale(), t.scale(), t.scale());
        itemRenderer.method_23177(entity, stack, class_811.field_4323,
                true, matrices, vcProvider, entity.method_37908(), light, class_4608.field_21444, 0);
    }

    /** Positions an item in the hand: fixed arm chain followed by the configurable hand transform,
     *  mirrored for the right side. */
    private static void applyHandPoseChain(class_4587 matrices, boolean mirrorRight) {
        // For the right side, side is -1. This negates every x translation and every Y and Z
        // rotation but leaves X rotations alone, which mirrors the chain across the YZ plane; for
        // example, the first step moves x by -0.3125 instead of 0.3125.
        float side = mirrorRight ? -1.0f : 1.0f;
        matrices.method_46416(side * 0.3125f, 0.75f, 0.0f);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-20.0f));
        matrices.method_46416(side * 0.315f, 0.11f, 0.05f);
        matrices.method_46416(0.0f, -0.025f, 0.0f);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        matrices.method_46416(side * -0.0625f, 0.125f, -0.625f);
        // The configurable hand offsets and rotations apply after the fixed arm chain, so they are
        // measured in the item's final orientation.
        matrices.method_46416(
                side * ItemDisplayDebugConfig.txHand,
                ItemDisplayDebugConfig.tyHand,
                ItemDisplayDebugConfig.tzHand);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotXHand));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(side * ItemDisplayDebugConfig.rotYHand));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(side * ItemDisplayDebugConfig.rotZHand));
        float scale = ItemDisplayDebugConfig.scaleHand;
        matrices.method_22905(scale, scale, scale);
    }
}
