// Stand-in for GeckoLib 4: animatable item. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animatable;

import java.util.function.Consumer;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

/** An item that is a GeoAnimatable. GeoRenderProvider.of asks it once for its render provider. */
public interface GeoItem extends GeoAnimatable {
    /** Hands the item's render provider to the consumer; by default the item has none. */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
}
