/*
 * Supplies GeckoLib's armor renderer with the bones of an item model loaded through
 * DefaultedItemGeoModel from the given identifier. It also adds CustomGlowingLayer so emissive
 * parts are drawn on top. Each getter maps one body part to a bone name, and the body and limbs
 * accept three naming schemes, taking the first one present.
 */
package com.velradex.equipmentlib.client.renderer.armor;

import com.velradex.equipmentlib.client.renderer.armor.customs.CustomGlowingLayer;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;

import lombok.NonNull;

import net.minecraft.class_2960;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class EquipmentsArmorRenderer extends GeoArmorRenderer<EquipmentsArmorItem> {
    public EquipmentsArmorRenderer(@NonNull class_2960 identifier) {
        super(new DefaultedItemGeoModel<>(identifier));

        // The layer receives this renderer so it can read the texture location and call reRender
        // with the same baked model.
        this.addRenderLayer(new CustomGlowingLayer<>(this));
    }

    @Override
    public GeoBone getHeadBone(GeoModel<EquipmentsArmorItem> model) {
        // Only one name is tried for the head, so a model without armorHead yields null.
        return model.getBone("armorHead").orElse(null);
    }

    @Override
    public GeoBone getBodyBone(GeoModel<EquipmentsArmorItem> model) {
        return resolve(model, "armorBodyUpper", "armorBody", "armorBodyLower");
    }

    @Override
    public GeoBone getRightArmBone(GeoModel<EquipmentsArmorItem> model) {
        return resolve(model, "armorRightArmUpper", "armorRightArm", "armorRightArmLower");
    }

    @Override
    public GeoBone getLeftArmBone(GeoModel<EquipmentsArmorItem> model) {
        return resolve(model, "armorLeftArmUpper", "armorLeftArm", "armorLeftArmLower");
    }

    @Override
    public GeoBone getRightLegBone(GeoModel<EquipmentsArmorItem> model) {
        return resolve(model, "armorRightLegUpper", "armorRightLeg", "armorRightLegLower");
    }

    @Override
    public GeoBone getLeftLegBone(GeoModel<EquipmentsArmorItem> model) {
        return resolve(model, "armorLeftLegUpper", "armorLeftLeg", "armorLeftLegLower");
    }

    /**
     * Tries the names in the order upper, single, lower and returns the first bone found, or null
     * if none exist; a model with both armorBody and armorBodyLower gets armorBody.
     */
    private static GeoBone resolve(GeoModel<?> model, String upper, String single, String lower) {
        GeoBone bone = model.getBone(upper).orElse(null);
        if (bone != null) return bone;

        bone = model.getBone(single).orElse(null);
        if (bone != null) return bone;

        return model.getBone(lower).orElse(null);
    }
}
