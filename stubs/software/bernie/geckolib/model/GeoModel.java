// Stand-in for GeckoLib 4: geo model base. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.model;

import java.util.Optional;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** Names the model and texture of an animatable and gives the baked model and its bones. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    /** The baked model read from the given geo file. */
    public abstract BakedGeoModel getBakedModel(class_2960 location);

    /** The bone of this model's baked model with that name, empty when it has none. */
    public abstract Optional<GeoBone> getBone(String name);
}
