// Stand-in for GeckoLib 4: armor renderer. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.renderer;

import com.velradex.equipmentlib.client.mixins.armor.accessors.GeoArmorRendererAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_5605;
import net.minecraft.class_5607;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * A biped model that draws a GeoModel as armor. prepForRender binds it to a wearer, stack, slot and
 * base model before each draw. Implements the project's Mixin accessor itself (Mixin is not
 * applied here).
 */
@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends class_1792 & GeoItem> extends class_572
        implements GeoRenderer<T>, GeoArmorRendererAccessor {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    protected T animatable;
    protected class_1297 currentEntity;
    protected class_1799 currentStack;
    protected class_1304 currentSlot;
    private class_572<?> baseModel;

    private GeoBone head;
    private GeoBone body;
    private GeoBone rightArm;
    private GeoBone leftArm;
    private GeoBone rightLeg;
    private GeoBone leftLeg;

    public GeoArmorRenderer(GeoModel<T> model) {
        super(class_5607.method_32110(class_591.method_32028(new class_5605(0f), false), 64, 64).method_32109());
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        this.renderLayers.add(renderLayer);
        return this;
    }

    public GeoBone getHeadBone(GeoModel<T> model) { return model.getBone("armorHead").orElse(null); }
    public GeoBone getBodyBone(GeoModel<T> model) { return model.getBone("armorBody").orElse(null); }
    public GeoBone getRightArmBone(GeoModel<T> model) { return model.getBone("armorRightArm").orElse(null); }
    public GeoBone getLeftArmBone(GeoModel<T> model) { return model.getBone("armorLeftArm").orElse(null); }
    public GeoBone getRightLegBone(GeoModel<T> model) { return model.getBone("armorRightLeg").orElse(null); }
    public GeoBone getLeftLegBone(GeoModel<T> model) { return model.getBone("armorLeftLeg").orElse(null); }

    /**
     * Binds the renderer to the wearer, stack (its item becomes the animatable), slot and base model,
     * resolves the six armor bones, and makes sure the item's instance cache holds a manager for this
     * wearer and slot, under the key (long) Math.pow(entityId, 7) * -(slot.ordinal() + 1).
     */
    @SuppressWarnings("unchecked")
    public void prepForRender(class_1297 entity, class_1799 stack, class_1304 slot, class_572<?> baseModel) {
        class_1792 item = stack.method_7909();
        if (!(item instanceof GeoItem))
            throw new IllegalArgumentException("stack item is not a GeoItem: " + item);
        this.animatable = (T) item;
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;

        this.head = getHeadBone(this.model);
        this.body = getBodyBone(this.model);
        this.rightArm = getRightArmBone(this.model);
        this.leftArm = getLeftArmBone(this.model);
        this.rightLeg = getRightLegBone(this.model);
        this.leftLeg = getLeftLegBone(this.model);

        long instanceId = (long) Math.pow(entity.method_5628(), 7) * -(slot.ordinal() + 1);
        this.animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
    }

    public T getAnimatable() { return this.animatable; }
    public class_1297 getCurrentEntity() { return this.currentEntity; }
    public class_1799 getCurrentStack() { return this.currentStack; }
    public class_1304 getCurrentSlot() { return this.currentSlot; }

    /**
     * Draws the bound animatable's baked model (one quad per cube of each visible bone), then runs
     * every render layer with the client's entity buffer source, as the game's entity rendering
     * does. Draws nothing before prepForRender.
     */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        T current = this.animatable;
        if (current == null) return;
        BakedGeoModel bakedModel = this.model.getBakedModel(this.model.getModelResource(current));
        GeoQuads.emit(bakedModel, matrices, vertices, light, overlay, color);

        class_1921 renderType = class_1921.method_25448(getTextureLocation(current));
        class_4597 bufferSource = class_310.method_1551().method_22940().method_23000();
        for (GeoRenderLayer<T> renderLayer : this.renderLayers)
            renderLayer.render(matrices, current, bakedModel, renderType, bufferSource, vertices, 0f, light, overlay);
    }

    @Override public GeoBone daldelin$head() { return this.head; }
    @Override public GeoBone daldelin$body() { return this.body; }
    @Override public GeoBone daldelin$leftArm() { return this.leftArm; }
    @Override public GeoBone daldelin$rightArm() { return this.rightArm; }
    @Override public GeoBone daldelin$leftLeg() { return this.leftLeg; }
    @Override public GeoBone daldelin$rightLeg() { return this.rightLeg; }
    @Override public class_572<?> daldelin$baseModel() { return this.baseModel; }
}
