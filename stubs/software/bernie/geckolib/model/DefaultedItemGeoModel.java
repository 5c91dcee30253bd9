// Stand-in for GeckoLib 4: item geo model with default resource paths. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Model "geo/item/<path>.geo.json" and texture "textures/item/<path>.png" in the id's namespace.
 * The Bedrock geo file (minecraft:geometry[0].bones[] with name, pivot, cubes[] with origin and
 * size) is read through the client's resource manager once per location.
 */
public class DefaultedItemGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final class_2960 modelPath;
    private final class_2960 texturePath;
    private final Map<class_2960, BakedGeoModel> baked = new HashMap<>();

    public DefaultedItemGeoModel(class_2960 assetSubpath) {
        String namespace = assetSubpath.method_12836();
        String path = assetSubpath.method_12832();
        this.modelPath = class_2960.method_60655(namespace, "geo/item/" + path + ".geo.json");
        this.texturePath = class_2960.method_60655(namespace, "textures/item/" + path + ".png");
    }

    @Override
    public class_2960 getModelResource(T animatable) {
        return this.modelPath;
    }

    @Override
    public class_2960 getTextureResource(T animatable) {
        return this.texturePath;
    }

    /**
     * This stub reads the geo file itself, on the first request for each location, and keeps it in
     * this instance's map. GeckoLib instead bakes every model into its shared cache when resources
     * reload, and here only looks the model up, failing if it is absent.
     */
    @Override
    public synchronized BakedGeoModel getBakedModel(class_2960 location) {
        BakedGeoModel model = this.baked.get(location);
        if (model == null) {
            model = read(location);
            this.baked.put(location, model);
        }
        return model;
    }

    @Override
    public Optional<GeoBone> getBone(String name) {
        return getBakedModel(this.modelPath).getBone(name);
    }

    private static BakedGeoModel read(class_2960 location) {
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(location);
        if (resource.isEmpty())
            throw new IllegalStateException("geo model not found: " + location);
        try (InputStream in = resource.get().method_14482();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject geometry = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            List<GeoBone> bones = new ArrayList<>();
            JsonArray boneArray = geometry.getAsJsonArray("bones");
            if (boneArray != null) {
                for (JsonElement element : boneArray) {
                    JsonObject bone = element.getAsJsonObject();
                    float[] pivot = vec(bone, "pivot");
                    List<GeoBone.Cube> cubes = new ArrayList<>();
                    JsonArray cubeArray = bone.getAsJsonArray("cubes");
                    if (cubeArray != null) {
                        for (JsonElement cubeElement : cubeArray) {
                            JsonObject cube = cubeElement.getAsJsonObject();
                            float[] origin = vec(cube, "origin");
                            float[] size = vec(cube, "size");
                            // Only origin and size are kept for each cube. Any rotation, UV or
                            // inflate values in the file are dropped, which GeckoLib's baking
                            // would apply.
                            cubes.add(new GeoBone.Cube(origin[0], origin[1], origin[2], size[0], size[1], size[2]));
                        }
                    }
                    bones.add(new GeoBone(bone.get("name").getAsString(), pivot[0], pivot[1], pivot[2], cubes));
                }
            }
            return new BakedGeoModel(bones);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read geo model " + location, e);
        }
    }

    /** A three-number array member, zeros when absent. */
    private static float[] vec(JsonObject object, String member) {
        float[] out = new float[3];
        JsonArray array = object.getAsJsonArray(member);
        if (array != null)
            for (int i = 0; i < 3 && i < array.size(); i++)
                out[i] = array.get(i).getAsFloat();
        return out;
    }
}
