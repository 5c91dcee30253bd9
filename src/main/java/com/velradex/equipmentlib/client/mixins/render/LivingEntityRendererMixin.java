/*
 * Brackets each living-entity render call on the current EntityRenderContext, passing the entity,
 * the vertex consumer provider, the player model when there is one, and the partial tick, so code
 * running during the render can read them. The HEAD and RETURN hooks work as a pair: every enter
 * must be matched by a leave for the same call.
 */
package com.velradex.equipmentlib.client.mixins.render;

import com.velradex.equipmentlib.client.render.EntityRenderContext;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enters {@link EntityRenderContext} at the start of every per-entity render on
 * the vanilla {@link class_922} and leaves it when the render returns.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void equipmentlib$enterContext(class_1309 entity, float yaw, float partialTicks,
                                           class_4587 matrices, class_4597 vcProvider,
                                           int light, CallbackInfo ci) {
        // The cast through Object is needed because at compile time the mixin class is not a
        // class_922; at runtime this is the renderer instance.
        class_922<?, ?> self = (class_922<?, ?>)(Object)this;
        // Only a class_591 model is passed on; for any other model the context gets null as its
        // player model.
        class_591<?> playerModel = (self.method_4038() instanceof class_591<?> pm) ? pm : null;
        EntityRenderContext.current().enter(entity, vcProvider, playerModel, partialTicks);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void equipmentlib$leaveContext(class_1309 entity, float yaw, float partialTicks,
                                           class_4587 matrices, class_4597 vcProvider,
                                           int light, CallbackInfo ci) {
        // Runs at each return of render and closes the context that the HEAD hook opened for the
        // same call.
        EntityRenderContext.current().leave();
    }
}
