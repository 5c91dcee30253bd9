// Stand-in for GeckoLib 4: per-item render provider. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animatable.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_572;
import net.minecraft.class_756;

import software.bernie.geckolib.animatable.GeoItem;

/** Supplies the GeckoLib renderers of an item. Every getter answers null unless overridden. */
public interface GeoRenderProvider {
    /** The provider of items that have none of their own. */
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {};

    /**
     * The provider of the stack's item. A GeoItem is asked once, through createGeoRenderer, and its
     * answer is kept for that item; DEFAULT for any other item and for a GeoItem that gives none.
     */
    static GeoRenderProvider of(class_1799 stack) {
        if (stack == null) return DEFAULT;
        class_1792 item = stack.method_7909();
        if (!(item instanceof GeoItem geoItem)) return DEFAULT;
        synchronized (RenderProviders.BY_ITEM) {
            GeoRenderProvider known = RenderProviders.BY_ITEM.get(item);
            if (known != null) return known;
        }
        GeoRenderProvider[] given = new GeoRenderProvider[1];
        geoItem.createGeoRenderer(provider -> given[0] = provider);
        GeoRenderProvider provider = given[0] == null ? DEFAULT : given[0];
        synchronized (RenderProviders.BY_ITEM) {
            GeoRenderProvider raced = RenderProviders.BY_ITEM.putIfAbsent(item, provider);
            return raced != null ? raced : provider;
        }
    }

    default class_756 getGeoItemRenderer() {
        return null;
    }

    default <T extends class_1309> class_572<?> getGeoArmorRenderer(T livingEntity, class_1799 itemStack,
                                                                   class_1304 equipmentSlot, class_572<T> original) {
        return null;
    }
}

/** Providers already handed over, one per item (items are compared by identity). */
final class RenderProviders {
    static final Map<class_1792, GeoRenderProvider> BY_ITEM = new IdentityHashMap<>();

    private RenderProviders() {}
}
