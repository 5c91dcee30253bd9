/*
 * Draws a second, full-bright pass of the model when a glow-mask texture sits beside the base
 * texture, and does nothing otherwise.
 */
package com.velradex.equipmentlib.client.renderer.armor.customs;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class CustomGlowingLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public CustomGlowingLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Derives the mask by replacing '.png' in the base path, so textures/armor/plate.png becomes
     * textures/armor/plate_glowmask.png in the same namespace, then reports whether the resource
     * manager holds that resource.
     */
    private boolean hasGlowMask(class_2960 baseTexture) {
        class_2960 glowMask = class_2960.method_60655(
                baseTexture.method_12836(),
                baseTexture.method_12832().replace(".png", "_glowmask.png")
        );
        return class_310.method_1551().method_1478()
                .method_14486(glowMask).isPresent();
    }

    @Override
    public void render(class_4587 poseStack, T animatable, BakedGeoModel bakedModel,
                       class_1921 renderType, class_4597 bufferSource,
                       class_4588 buffer, float partialTick, int packedLight,
                       int packedOverlay) {

        // This resource lookup runs on every render call, because nothing is cached between
        // frames.
        class_2960 baseTexture = this.getRenderer().getTextureLocation(animatable);

        if (!hasGlowMask(baseTexture)) {
            return;
        }

        // A buffer is fetched from bufferSource for the emissive render type instead of reusing
        // the passed buffer, because the two render types differ.
        class_1921 emissiveRenderType = AutoGlowingTexture.getRenderType(baseTexture);
        // Packed light 0xF00000: full sky light, no block light
        this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissiveRenderType, bufferSource.getBuffer(emissiveRenderType), partialTick, 15728640, packedOverlay, -1);
    }
}
