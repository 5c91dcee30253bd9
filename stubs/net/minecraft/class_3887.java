// Stand-in for Minecraft 1.21.1 (client): FeatureRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

import com.velradex.equipmentlib.client.mixins.armor.accessors.FeatureRendererAccessor;

/**
 * A layer drawn on top of an entity model. Implements the mod's FeatureRendererAccessor itself, as
 * Mixin would.
 */
public abstract class class_3887<T extends class_1309, M extends class_583<T>> implements FeatureRendererAccessor<T, M> {
    private final class_3883<T, M> context;

    public class_3887(class_3883<T, M> context) {
        this.context = context;
    }

    /** The context's model. */
    protected M getContextModel() {
        return context.method_17165();
    }

    @Override
    public M invokeGetContextModel() {
        return getContextModel();
    }
}
