/*
 * Reads geo.json text into GeoFile records with a default Gson instance, and separately decodes a
 * cube's raw uv element into per-direction face UVs. Both parse overloads apply one rule: a null
 * result from Gson, as for empty input, becomes an IllegalArgumentException, so callers always get
 * a non-null Root. parseFaceUv is called on its own for each CubeDto.uv, since Gson leaves that
 * field as raw JSON.
 */
package com.velradex.equipmentlib.client.model.geo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2350;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GeoJsonParser {

    private static final Gson GSON = new GsonBuilder().create();

    private GeoJsonParser() {
    }

    public static GeoFile.@NotNull Root parse(@NotNull Reader reader) {
        var root = GSON.fromJson(reader, GeoFile.Root.class);

        if (root == null)
            throw new IllegalArgumentException("Empty or null geo.json");

        return root;
    }

    public static GeoFile.@NotNull Root parse(@NotNull String json) {
        var root = GSON.fromJson(json, GeoFile.Root.class);

        if (root == null)
            throw new IllegalArgumentException("Empty or null geo.json content");

        return root;
    }

    /**
     * Returns null for an absent or non-object uv, such as an array. An object whose faces are all
     * rejected yields an empty map instead, so callers can tell the two apart.
     */
    public static @Nullable Map<class_2350, GeoFile.FaceUv> parseFaceUv(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject())
            return null;

        return parseFaceUv(element.getAsJsonObject());
    }

    private static @NotNull Map<class_2350, GeoFile.FaceUv> parseFaceUv(@NotNull JsonObject obj) {
        // EnumMap iterates faces in class_2350 declaration order, whatever order the JSON object
        // lists them in.
        Map<class_2350, GeoFile.FaceUv> faces = new EnumMap<>(class_2350.class);

        for (var entry : obj.entrySet()) {
            var dir = directionFromName(entry.getKey());

            if (dir == null)
                continue;

            if (!entry.getValue().isJsonObject())
                continue;

            var face = entry.getValue().getAsJsonObject();

            // Only the first two items are read, so [4, 8, 99] gives uv {4, 8}; a missing
            // uv_rotation defaults to 0.
            var uv = readFloatPair(face, "uv");
            var uvSize = readFloatPair(face, "uv_size");
            int uvRotation = face.has("uv_rotation") ? face.get("uv_rotation").getAsInt() : 0;

            // A face is dropped unless both uv and uv_size are arrays with at least two items.
            if (uv == null || uvSize == null)
                continue;

            faces.put(dir, new GeoFile.FaceUv(uv, uvSize, uvRotation));
        }
        return faces;
    }

    private static float @Nullable [] readFloatPair(@NotNull JsonObject obj, @NotNull String key) {
        if (!obj.has(key) || !obj.get(key).isJsonArray())
            return null;

        var arr = obj.getAsJsonArray(key);

        if (arr.size() < 2)
            return null;

        return new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat()};
    }

    /**
     * Keys match case-sensitively; any other key, including "North", makes the caller skip that
     * face.
     */
    private static @Nullable class_2350 directionFromName(@NotNull String name) {
        return switch (name) {
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "east" -> class_2350.field_11034;
            case "west" -> class_2350.field_11039;
            case "up" -> class_2350.field_11036;
            case "down" -> class_2350.field_11033;
            default -> null;
        };
    }
}
