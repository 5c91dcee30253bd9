/*
 * Turns item-model JSON text into a JavaItemModelFile.Root record tree through one shared Gson
 * instance, and rejects input that decodes to nothing.
 */
package com.velradex.equipmentlib.client.model.java;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/** Pure Gson parser with no Minecraft dependency. */
public final class JavaItemModelParser {

    private static final Gson GSON = new GsonBuilder().create();

    private JavaItemModelParser() {
    }

    @NotNull
    public static JavaItemModelFile.Root parse(@NotNull Reader reader) {
        JavaItemModelFile.Root root = GSON.fromJson(reader, JavaItemModelFile.Root.class);
        // Gson's fromJson returns null for empty input or a bare JSON null, so this check means
        // parse never hands back null.
        if (root == null) {
            throw new IllegalArgumentException("Empty or null java item model JSON");
        }
        return root;
    }
}
