package com.velradex.equipmentlib;

import static com.velradex.equipmentlib.client.model.compiled.AttachmentTarget.*;
import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget.Role;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel.CompiledBone;
import com.velradex.equipmentlib.client.model.pose.AnimationClips;
import com.velradex.equipmentlib.client.model.pose.AnimationPoses;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.FolderResourceManager;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelLoadingTest {
    static class_2960 id(String path) {
        return class_2960.method_60655("equipmentlib", path);
    }

    static CompiledModel get(String path) {
        return EquipmentArmorModels.get(id(path)).orElseThrow();
    }

    @BeforeEach
    @AfterEach
    void reset() {
        TestHost.host();
        EquipmentArmorModels.clearCache();
        AnimationClips.clearCache();
        AnimationPoses.clearCache();
    }

    /** Job: equipment_armor/<path>.json wins over geo/item/<path>.geo.json; geo alone loads; missing or broken is empty. */
    @Test
    void loadsJavaFirstThenGeo() {
        assertNotNull(get("t2_hat").headDisplay()); // t2_hat has both files; only the Java compiler reads display.head
        assertEquals(64, get("t2_geo").textureWidth());
        assertTrue(EquipmentArmorModels.get(id("t2_none")).isEmpty());
        assertTrue(EquipmentArmorModels.get(id("t2_bad")).isEmpty()); // truncated JSON
    }

    /** A missing model (and animation) stays cached as empty once the file appears, until the reload listeners run. */
    @Test
    void missingStaysCachedUntilReload(@TempDir Path dir) throws Exception {
        var host = TestHost.host();
        var client = new class_310(new FolderResourceManager(List.of(dir)), "DevPlayer");
        try {
            class_2960 late = id("t2_late");
            assertTrue(EquipmentArmorModels.get(late).isEmpty());
            assertTrue(AnimationClips.get(late, "a").isEmpty());
            assertTrue(AnimationPoses.get(late, "a").isEmpty());
            Path assets = Files.createDirectories(dir.resolve("assets/equipmentlib/animations/item")).getParent().getParent();
            Files.writeString(assets.resolve("animations/item/t2_late.animation.json"),
                    "{\"animations\":{\"a\":{\"bones\":{\"b\":{\"position\":[1,2,3]}}}}}");
            Files.createDirectories(assets.resolve("geo/item"));
            try (var in = getClass().getResourceAsStream("/assets/equipmentlib/geo/item/t2_geo.geo.json")) {
                Files.copy(in, assets.resolve("geo/item/t2_late.geo.json"));
            }
            assertTrue(EquipmentArmorModels.get(late).isEmpty());
            assertTrue(AnimationClips.get(late, "a").isEmpty());
            assertTrue(AnimationPoses.get(late, "a").isEmpty());

            host.reload();
            assertEquals(3, EquipmentArmorModels.get(late).orElseThrow().bones().size());
            assertTrue(AnimationClips.get(late, "a").isPresent());
            assertTrue(AnimationPoses.get(late, "a").isPresent());
        } finally {
            class_310.install(host.client);
        }
    }

    /** JavaItemModelCompiler: group targets, dropped groups, flat parents, display.head, texture slots, flips, 16-grid UVs. */
    @Test
    void javaCompilerRules() {
        CompiledModel m = get("t2_hat");
        // "loose" has no armor/biped ancestor; a nested group's bone precedes its parent's
        assertEquals(List.of("plume", "armorHead", "armorRightArmUpper"), names(m));
        CompiledBone plume = m.bones().get(0), head = m.bones().get(1), arm = m.bones().get(2);
        assertEquals(HEAD, plume.target());
        assertEquals(new Vector3f(0, -2, 0), plume.pivot());
        assertEquals(RIGHT_ARM, arm.target());
        assertEquals(Role.UPPER, arm.role());
        assertEquals(new Vector3f(), arm.pivot()); // origin (13,22,8) is the vanilla right-arm pivot
        assertArrayEquals(new int[] {-1, -1, -1}, m.parentIndices());
        assertEquals(new CompiledModel.HeadDisplay(0, 14, 0, 0, 0, 0, 1, 1, 1), m.headDisplay());
        assertEquals(List.of(id("textures/item/t2_hat.png"), class_2960.method_60655("minecraft", "textures/block/stone.png")),
                m.textureRefs());
        assertEquals(1, plume.cubes().get(0).textureIndex());
        assertEquals(0, head.cubes().get(0).textureIndex());
        // from (7,24,6) to (10,26,10) about origin (8,24,8): X and Y flipped; north face at min Z
        assertArrayEquals(new float[] {-2, -2, -2, 1, 0, -2}, bounds(head));
        assertEquals(Set.of(0f, .5f), uv(head, 0)); // uv [0,0,8,4] / 16, texture_size 32 notwithstanding
        assertEquals(Set.of(0f, .25f), uv(head, 1));
        // Each face's normal points away from the cube centre, up and down included.
        var box = List.of(get("t2_box").bones().get(0).cubes().get(0).quads()); // no null face
        assertEquals(6, box.size());
        for (var quad : box) {
            var c = new Vector3f();
            for (var v : quad.vertices()) c.add(v.pos());
            // from (6,24,6) to (10,32,10) about origin (8,24,8): centre (0,-4,0) after the flips
            assertTrue(quad.normal().dot(c.div(4).sub(0, -4, 0)) > 1, quad.direction().toString());
        }
    }

    /** GeoCompiler: anchors through ancestors, unanchored bones dropped, parent indices, pivot rebasing, Y flip, UV / texture size. */
    @Test
    void geoCompilerRules() {
        CompiledModel m = get("t2_geo");
        // cube-less armorHead anchors crest and tip; "stray" has no anchor
        assertEquals(List.of("crest", "tip", "armorLeftLegLower"), names(m));
        assertArrayEquals(new int[] {-1, 0, -1}, m.parentIndices());
        CompiledBone crest = m.bones().get(0), tip = m.bones().get(1), leg = m.bones().get(2);
        assertEquals(HEAD, crest.target());
        assertEquals(HEAD, tip.target());
        assertEquals(new Vector3f(0, -4, 0), tip.pivot());
        assertEquals(LEFT_LEG, leg.target());
        assertEquals(Role.LOWER, leg.role());
        assertEquals(new Vector3f(0, 6, 0), leg.pivot()); // 24 - 6 - vanilla leg pivot 12
        // origin (-1,24,-1) size (3,4,2) under pivot y 24: Y mirrored to [-4, 0]
        assertArrayEquals(new float[] {-1, -4, -1, 2, 0, -1}, bounds(crest));
        assertEquals(Set.of(16 / 64f, 19 / 64f), uv(crest, 0));
        assertEquals(Set.of(8 / 32f, 12 / 32f), uv(crest, 1));
        assertNull(m.headDisplay());
    }

    static List<String> names(CompiledModel m) {
        return m.bones().stream().map(CompiledBone::name).toList();
    }

    static float[] bounds(CompiledBone bone) {
        float[] r = {1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f};
        for (var cube : bone.cubes())
            for (var quad : cube.quads())
                if (quad != null)
                    for (var v : quad.vertices())
                        for (int i = 0; i < 3; i++) {
                            r[i] = Math.min(r[i], v.pos().get(i));
                            r[i + 3] = Math.max(r[i + 3], v.pos().get(i));
                        }
        return r;
    }

    static Set<Float> uv(CompiledBone bone, int axis) {
        Set<Float> out = new TreeSet<>();
        for (var quad : bone.cubes().get(0).quads())
            if (quad != null)
                for (var v : quad.vertices()) out.add(axis == 0 ? v.uvX() : v.uvY());
        return out;
    }
}
