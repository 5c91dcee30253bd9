/*
 * Mounts a resource folder through the host driver, equips one accessory per model argument, then
 * runs five client ticks with a frame rendered after each. It prints each model's bone count, each
 * animated texture's upload count and the last frame's vertices per part and texture.
 */
package com.velradex.equipmentlib.example;

import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

/**
 * Runs the mod on a client player: {@code [resourceFolder] [modelId[@startingPose] ...]}.
 */
public final class ExampleMain {
    private ExampleMain() {
    }

    public static void main(String[] args) {
        Path pack = Path.of(args.length > 0 ? args[0] : "src/example/pack");
        // With no model arguments, two default models are equipped, the crown starting in its head
        // pose.
        List<String> models = args.length > 1 ? List.of(args).subList(1, args.length)
                : List.of("equipmentlib:cloak", "equipmentlib:crown@head");
        HostDriver host = HostDriver.start(pack, "Player");
        System.out.println("mounted " + pack.toAbsolutePath().normalize());

        List<class_2960> ids = new ArrayList<>();
        for (String arg : models) {
            // The limit of 2 splits at the first '@' only, so "equipmentlib:crown@head" gives id
            // "equipmentlib:crown" and pose "head", and an argument without '@' gives a null pose.
            String[] parts = arg.split("@", 2);
            class_2960 id = class_2960.method_60654(parts[0]);
            host.equip(id, parts.length > 1 ? parts[1] : null);
            ids.add(id);
        }
        var frame = java.util.Map.<String, Integer>of();
        for (int tick = 0; tick < 5; tick++) {
            host.tick();
            // Each frame replaces the last, so only the fifth frame's counts are printed.
            frame = host.renderFrame(0.5f);
        }
        for (class_2960 id : ids) {
            var model = EquipmentArmorModels.get(id);
            System.out.println(id + ": " + model.map(m -> m.bones().size() + " bones").orElse("not found"));
        }
        host.client.method_1531().textures().forEach((id, texture) ->
                System.out.println("animated texture " + id + " (" + texture.uploadCount() + " uploads)"));
        frame.forEach((partAndTexture, vertices) ->
                System.out.println(partAndTexture + ": " + vertices + " vertices"));
    }
}
