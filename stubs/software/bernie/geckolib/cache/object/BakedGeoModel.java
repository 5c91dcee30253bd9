// Stand-in for GeckoLib 4: baked geo model. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The bones of one geo model, in file order, found by name. */
public class BakedGeoModel {
    private final List<GeoBone> bones;
    private final Map<String, GeoBone> bonesByName = new LinkedHashMap<>();

    public BakedGeoModel(List<GeoBone> bones) {
        this.bones = Collections.unmodifiableList(new ArrayList<>(bones));
        for (GeoBone bone : bones)
            this.bonesByName.putIfAbsent(bone.getName(), bone);
    }

    public List<GeoBone> getBones() {
        return this.bones;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(this.bonesByName.get(name));
    }
}
