// Stand-in for GeckoLib 4: item renderer. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_756;
import net.minecraft.class_811;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;

/** A built-in item renderer that draws a GeoModel for the stack's item. */
public class GeoItemRenderer<T extends class_1792 & GeoItem> extends class_756 implements GeoRenderer<T> {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    /**
     * Makes sure the item's instance cache holds its manager (one per item here, id 0), so the item
     * has registered its controllers, then draws the stack's item's baked model (one quad per cube
     * of each visible bone), colour -1.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void method_3166(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 provider, int light, int overlay) {
        if (!(stack.method_7909() instanceof GeoItem)) return;
        T animatable = (T) stack.method_7909();
        animatable.getAnimatableInstanceCache().getManagerForId(0);
        class_2960 texture = getTextureLocation(animatable);
        GeoQuads.emit(this.model.getBakedModel(this.model.getModelResource(animatable)),
                matrices, provider.getBuffer(class_1921.method_25448(texture)), light, overlay, -1);
    }
}
