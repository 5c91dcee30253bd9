/*
 * Gives hand items a GeckoLib item renderer whose model, texture and animation are located through
 * DefaultedItemGeoModel from the identifier alone, with no extra render layers.
 */
package com.velradex.equipmentlib.client.renderer.item;

import com.velradex.equipmentlib.common.items.EquipmentsHandItem;

import lombok.NonNull;

import net.minecraft.class_2960;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class EquipmentsItemRenderer extends GeoItemRenderer<EquipmentsHandItem> {
    public EquipmentsItemRenderer(@NonNull class_2960 identifier) {
        super(new DefaultedItemGeoModel<>(identifier));
    }
}
