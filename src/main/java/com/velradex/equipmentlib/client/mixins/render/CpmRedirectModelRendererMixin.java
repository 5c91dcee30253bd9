package com.velradex.equipmentlib.client.mixins.render;

import com.velradex.equipmentlib.client.render.AccessoryRenderBridge;
import com.velradex.equipmentlib.client.render.CpmTransformBridge;
import com.velradex.equipmentlib.client.render.EntityRenderContext;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks CPM's {@code RedirectModelRendererVanilla} proxy so accessories are
 * rendered on the parts it substitutes.
 *
 * <p>{@code @Pseudo} + {@code require = 0} keep the mixin harmless when CPM
 * is not installed.
 */
@Pseudo
@Mixin(targets = "com.tom.cpm.client.PlayerRenderManager$RedirectModelRendererVanilla", remap = false)
public abstract class CpmRedirectModelRendererMixin {
    @Inject(method = "method_22699", at = @At("HEAD"), remap = false, require = 0)
    private void equipmentlib$renderAccessoriesOnCpmProxy(class_4587 matrices, class_4588 vertices, int light, int overlay, int color, CallbackInfo ci) {
        final EntityRenderContext ctx = EntityRenderContext.current();
        // Cheap early exit: with no mesh, fitted-armour or item accessories pending, the proxy
        // part renders as usual and none of the lookups below run.
        if (!ctx.hasMeshAccessories() && !ctx.hasFittedArmor() && !ctx.hasItemAccessories()) return;
        final class_591<?> playerModel = ctx.playerModel();
        if (playerModel == null) return; // no player model in the current render context
        final class_630 self = (class_630) (Object) this;
        if (!self.field_3665) return; // part not visible
        if (AccessoryRenderBridge.targetForPart(self, playerModel) == null) return; // nothing to render on this part

        // The finally block undoes this push, so a throw from either bridge still leaves the
        // matrix stack balanced. The callback is never cancelled, so the part's own render
        // continues afterwards.
        matrices.method_22903();
        try {
            // Use CPM's transform for this part; fall back to the part's own
            // transform when that is not available.
            if (!CpmTransformBridge.apply(self, matrices))
                self.method_22703(matrices);

            AccessoryRenderBridge.render(self, matrices, vertices, light, overlay, color);
        } finally {
            matrices.method_22909();
        }
    }
}
