package com.velradex.equipmentlib.client.model.java;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Schema mirror of a vanilla item-model JSON ({@code assets/<ns>/models/item/<path>.json}). */
public final class JavaItemModelFile {

    /**
     * Only a namespace for the nested records, so no instance is ever created. Every component is
     * nullable because Gson leaves a field missing from the JSON as null (or 0 for the primitive
     * angle), so readers must null-check each one before use.
     */
    private JavaItemModelFile() {
    }

    /**
     * Top-level item-model JSON. {@code display} is keyed by perspective name
     * ({@code "firstperson_righthand"} etc.).
     */
    public record Root(
            @Nullable String format_version,
            @Nullable float[] texture_size,
            @Nullable Map<String, String> textures,
            @Nullable List<ElementDto> elements,
            @Nullable List<GroupDto> groups,
            @Nullable Map<String, DisplayDto> display) {
    }

    /** One entry of {@link Root#display}. */
    public record DisplayDto(
            @Nullable float[] rotation,
            @Nullable float[] translation,
            @Nullable float[] scale) {
    }

    /** Axis-aligned cube given by its {@code from} and {@code to} corners. */
    public record ElementDto(
            @Nullable String name,
            @Nullable float[] from,
            @Nullable float[] to,
            @Nullable RotationDto rotation,
            @Nullable Map<String, FaceDto> faces) {
    }

    /** Rotation block on an element: {@code angle} around {@code axis}, pivoting at {@code origin}. */
    public record RotationDto(
            float angle,
            @Nullable String axis,
            @Nullable float[] origin) {
    }

    /** Per-face data; face keys are {@code north/south/east/west/up/down}. */
    public record FaceDto(
            @Nullable float[] uv,
            @Nullable Integer rotation,
            @Nullable String texture) {
    }

    /** Group / folder containing element refs and sub-groups; {@code children} is kept as raw JSON. */
    public record GroupDto(
            @Nullable String name,
            @Nullable float[] origin,
            @Nullable List<JsonElement> children) {
    }
}
