/*
 * Gson data records that mirror a geo.json document: a root holding a format version and
 * geometries, each geometry a description and bones, each bone its cubes. Reference-typed
 * components stay null when their keys are absent, so readers must null-check them.
 */
package com.velradex.equipmentlib.client.model.geo;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class GeoFile {

    private GeoFile() {
    }

    public record Root(
            @SerializedName("format_version") @Nullable String formatVersion,
            @SerializedName("minecraft:geometry") @Nullable List<GeometryDto> geometries
    ) {}

    public record GeometryDto(
            @Nullable DescriptionDto description,
            @Nullable List<BoneDto> bones
    ) {}

    /**
     * The two int components read as 0 when their keys are missing, unlike the nullable fields
     * around them.
     */
    public record DescriptionDto(
            @Nullable String identifier,
            @SerializedName("texture_width") int textureWidth,
            @SerializedName("texture_height") int textureHeight
    ) {}

    public record BoneDto(
            @Nullable String name,
            @Nullable String parent,
            float @Nullable [] pivot,
            float @Nullable [] rotation,
            @Nullable List<CubeDto> cubes
    ) {}

    /**
     * uv stays a raw JsonElement; GeoJsonParser.parseFaceUv turns only its object form into FaceUv
     * entries. inflate and mirror are boxed so an absent key reads as null.
     */
    public record CubeDto(
            float @Nullable [] origin,
            float @Nullable [] size,
            float @Nullable [] pivot,
            float @Nullable [] rotation,
            @Nullable Float inflate,
            @Nullable Boolean mirror,
            @Nullable JsonElement uv
    ) {}

    public record FaceUv(
            float[] uv,
            float[] uvSize,
            int uvRotation
    ) {}
}
