/*
 * Draws equipment accessories onto a player model part right after that part's own geometry is
 * emitted, using the matrix stack the part has already set up. The hook reads the current
 * EntityRenderContext and maps this part, by reference identity, to one of six AttachmentTargets.
 * It then draws that target's mesh accessories through CompiledModelRenderer: one base pass, plus
 * a full-light glowmask pass when the accessory has one. After that it draws the target's
 * item-display accessories through the shared item renderer, pushing a separate matrix frame for
 * each item. Each guard returns early, so nothing is drawn unless the context has accessories, a
 * player model, a matching part and a vertex consumer provider.
 */
package com.velradex.equipmentlib.client.mixins.render;

import com.velradex.equipmentlib.client.debug.ItemDisplayDebugConfig;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.model.render.CompiledModelRenderer;
import com.velradex.equipmentlib.client.model.texture.AnimatedTextures;
import com.velradex.equipmentlib.client.render.EntityRenderContext;

import java.util.List;

import net.minecraft.class_1309;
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

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ModelPart.render injection сразу после вывода кубов: при активном
 * {@link EntityRenderContext} и совпадении {@code this} с одним из 6 part'ов
 * игрока рисуем привязанные к этому part'у mesh- и item-аксессуары в его
 * текущем трансформе.
 */
@Mixin(class_630.class)
public abstract class ModelPartMixin {

    /**
     * Shifting after the cube call means the accessories are drawn with whatever transform this
     * render call has applied for the part, so they follow its pose.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;III)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_630;method_22702(Lnet/minecraft/class_4587$class_4665;"
                            + "Lnet/minecraft/class_4588;III)V",
                    shift = At.Shift.AFTER,
                    remap = false))
    private void equipmentlib$renderAccessoriesAfterCubes(class_4587 matrices, class_4588 vertices,
                                                          int light, int overlay, int color, CallbackInfo ci) {
        EntityRenderContext ctx = EntityRenderContext.current();
        // This hook runs for every part render, so the cheap flag check comes before any model
        // lookup or identity comparison.
        if (!ctx.hasMeshAccessories() && !ctx.hasItemAccessories()) return;

        class_591<?> playerModel = ctx.playerModel();
        if (playerModel == null) return;
        // The double cast compiles because the mixin class is not declared as a subtype of the
        // target class; at runtime this is the part being rendered.
        class_630 self = (class_630) (Object) this;
        // Any part other than the six player-model fields gives null, so a context set for a
        // player never decorates unrelated parts.
        AttachmentTarget target = targetForPart(self, playerModel);
        if (target == null) return;
        class_4597 vcProvider = ctx.vcProvider();
        if (vcProvider == null) return;

        List<EntityRenderContext.MeshAccessory> accessories = ctx.accessoriesFor(target);
        for (EntityRenderContext.MeshAccessory accessory : accessories) {
            // The context's bend snapshot is shared only with accessories that opt into bending;
            // the others pass null to renderInPartFrameWithBend.
            CompiledModelRenderer.BendSnapshot bend =
                    accessory.bend() ? ctx.bendSnapshot() : null;
            // The head-display flag is honoured only on the HEAD target; a head-display accessory
            // attached elsewhere takes the per-part path with its pose.
            boolean headDisplay = accessory.headDisplay() && target == AttachmentTarget.HEAD;

            // Multi-texture dispatch. Only applies to head-display rendering;
            // per-pose path keeps single texture.
            List<class_2960> texRefs = accessory.model().textureRefs();
            // With three texture refs, renderHeadDisplay runs three times with indices 0, 1 and 2,
            // each into its own layer's buffer. A null or single-entry list falls through to the
            // one texture derived from the accessory id.
            if (headDisplay && texRefs != null && texRefs.size() > 1) {
                for (int ti = 0; ti < texRefs.size(); ti++) {
                    class_2960 tex = texRefs.get(ti);
                    // The texture is registered before its render layer is built and its buffer is
                    // requested.
                    AnimatedTextures.ensureRegistered(tex);
                    class_4588 vc = vcProvider.getBuffer(EquipmentArmorModels.armorRenderLayer(tex));
                    CompiledModelRenderer.renderHeadDisplay(accessory.model(),
                            matrices, vc, light, class_4608.field_21444, -1, ti);
                }
            } else {
                // Outside the multi-texture case, the texture comes from the accessory id and
                // textureRefs is not used.
                class_2960 baseTex = EquipmentArmorModels.texture(accessory.id());
                class_4588 baseVc = vcProvider.getBuffer(EquipmentArmorModels.armorRenderLayer(baseTex));
                if (headDisplay) {
                    CompiledModelRenderer.renderHeadDisplay(accessory.model(),
                            matrices, baseVc, light, class_4608.field_21444, -1);
                } else {
                    CompiledModelRenderer.renderInPartFrameWithBend(accessory.model(), target,
                            matrices, baseVc, light, class_4608.field_21444, -1, bend, accessory.pose());
                }
            }
            // The glowmask is drawn after the base pass on its own layer. In the multi-texture
            // head case it is drawn once, without a texture index.
            if (accessory.hasGlowmask()) {
                class_2960 glowTex = EquipmentArmorModels.glowmask(accessory.id());
                class_4588 glowVc = vcProvider.getBuffer(EquipmentArmorModels.glowmaskRenderLayer(glowTex));
                if (headDisplay) {
                    // Full light для эмиссии глоумаска.
                    CompiledModelRenderer.renderHeadDisplay(accessory.model(),
                            matrices, glowVc, 15728640, class_4608.field_21444, -1);
                } else {
                    CompiledModelRenderer.renderInPartFrameWithBend(accessory.model(), target,
                            matrices, glowVc, 15728640, class_4608.field_21444, -1, bend, accessory.pose());
                }
            }
        }

        // Item-display rendering — через ванильный ItemRenderer.
        List<EntityRenderContext.ItemDisplayAccessory> items = ctx.itemAccessoriesFor(target);
        // The item renderer call takes the entity and its world, so items are skipped when the
        // context holds no entity.
        if (!items.isEmpty()) {
            class_1309 ent = ctx.entity();
            if (ent != null) {
                // The item renderer is fetched once per part, not once per item.
                class_918 ir = class_310.method_1551().method_1480();
                for (EntityRenderContext.ItemDisplayAccessory ia : items) {
                    // The push before the try and the pop in finally keep the stack balanced for
                    // the next item and for the caller, even if item rendering throws.
                    matrices.method_22903();
                    try {
                        // The transforms below compose in order, so each later translation is
                        // applied in the frame rotated by the earlier rotations. Reordering them
                        // moves the item.
                        if (ia.handPose()) {
                            // Hand pose: фиксированный base-трансформ плюс
                            // debug-offset'ы из ItemDisplayDebugConfig.
                            matrices.method_46416(0.3125f, 0.75f, 0.0f);
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(-20.0f));
                            matrices.method_46416(0.315f, 0.11f, 0.05f);
                            matrices.method_46416(0.0f, -0.025f, 0.0f);
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
                            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
                            matrices.method_46416(-0.0625f, 0.125f, -0.625f);
                            // The debug offsets and rotations are applied after the fixed chain
                            // and before scaling, so they act in the posed frame and are not
                            // scaled themselves.
                            matrices.method_46416(ItemDisplayDebugConfig.txHand,
                                    ItemDisplayDebugConfig.tyHand, ItemDisplayDebugConfig.tzHand);
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotXHand));
                            matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotYHand));
                            matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZHand));
                            float sHand = ItemDisplayDebugConfig.scaleHand;
                            matrices.method_22905(sHand, sHand, sHand);
                            // The hand branch passes display mode field_4323 with flag true, while
                            // the other branch passes field_4315 with false.
                            ir.method_23177(ent, ia.stack(),
                                    class_811.field_4323, true,
                                    matrices, vcProvider, ent.method_37908(),
                                    light, class_4608.field_21444, 0);
                        } else {
                            // Shield pose: фиксированный трансформ и масштаб.
                            matrices.method_46416(ItemDisplayDebugConfig.tx, ItemDisplayDebugConfig.ty, ItemDisplayDebugConfig.tz);
                            matrices.method_22907(class_7833.field_40714.rotationDegrees(ItemDisplayDebugConfig.rotX));
                            matrices.method_22907(class_7833.field_40716.rotationDegrees(ItemDisplayDebugConfig.rotY));
                            matrices.method_22907(class_7833.field_40718.rotationDegrees(ItemDisplayDebugConfig.rotZ));
                            float sShield = ItemDisplayDebugConfig.scale;
                            matrices.method_22905(sShield, sShield, sShield);
                            ir.method_23177(ent, ia.stack(),
                                    class_811.field_4315, false,
                                    matrices, vcProvider, ent.method_37908(),
                                    light, class_4608.field_21444, 0);
                        }
                    } finally {
                        // The pop restores the frame pushed at the start of this iteration.
                        matrices.method_22909();
                    }
                }
            }
        }
    }

    /**
     * Parts are matched by reference, not equality, and the first matching field wins. Null means
     * the part is not one of the six attachment targets.
     */
    private static AttachmentTarget targetForPart(class_630 part, class_591<?> pm) {
        if (part == pm.field_3394) return AttachmentTarget.HEAD;
        if (part == pm.field_3483) return AttachmentTarget.BODY;
        if (part == pm.field_3486) return AttachmentTarget.RIGHT_ARM;
        if (part == pm.field_3484) return AttachmentTarget.LEFT_ARM;
        if (part == pm.field_3479) return AttachmentTarget.RIGHT_LEG;
        if (part == pm.field_3482) return AttachmentTarget.LEFT_LEG;
        return null;
    }

}
