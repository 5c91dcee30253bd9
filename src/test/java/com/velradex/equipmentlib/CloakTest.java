package com.velradex.equipmentlib;

import static com.velradex.equipmentlib.MeshAccessoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.client.cloak.CloakPhysics;
import com.velradex.equipmentlib.client.model.compiled.FlatExtruder;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import java.util.*;
import org.joml.Vector3f;
import org.junit.jupiter.api.*;

/**
 * Cloth capes driven frame by frame. The physics integrates wall-clock frame times, so frames are
 * about 20 ms apart and results are checked qualitatively, in model-frame pixels (+z is behind).
 */
class CloakTest {
    static final String CAPE = layer("t3_cape"), FEATHER = layer("t3_feather");
    static int place;

    @BeforeEach
    @AfterEach
    void reset() {
        new MeshAccessoryTest().reset();
        host.world.skyCovered = true;
        // A jump of more than 3 blocks: each test's cloth starts at rest.
        host.player.method_5814(10 * ++place, 0, 0);
        host.tick();
    }

    /** One frame about 20 ms after the last: a tick, a move of dz blocks forward (+Z), a render. */
    static void step(double dz) throws InterruptedException {
        Thread.sleep(20);
        host.tick();
        var p = host.player.method_19538();
        host.player.method_5814(p.field_1352, p.field_1351, p.field_1350 + dz);
        frame();
    }

    static double meanZ(List<float[]> vertices) {
        return vertices.stream().mapToDouble(v -> v[2]).average().orElseThrow();
    }

    static double maxY(List<float[]> vertices) {
        return vertices.stream().mapToDouble(v -> v[1]).max().orElseThrow();
    }

    static boolean active(String model) {
        return CloakPhysics.hasActiveSurface(host.player, id(model), EquipmentArmorModels.get(id(model)).orElseThrow());
    }

    /** Runs forward at {@code speed} blocks a frame, stops dead, waits; the mean depth of the cape while running. */
    static double runAndStop(double speed, int frames, int after) throws Exception {
        for (int i = 0; i < frames; i++) step(speed);
        double running = meanZ(part("BODY", CAPE));
        for (int i = 0; i < after; i++) step(0);
        return running;
    }

    @Test
    void capeSwingsBackWhileRunningAndHangsAgainAfterStopping() throws Exception {
        wear("t3_cape", null);
        step(0);
        double rest = meanZ(part("BODY", CAPE));
        assertEquals(15, maxY(part("BODY", CAPE)), 1e-3, "hangs its full length at rest");
        assertTrue(runAndStop(0.1, 20, 70) > rest + 2, "swung back");
        assertEquals(rest, meanZ(part("BODY", CAPE)), 0.4);
        assertTrue(maxY(part("BODY", CAPE)) > 14.5);
    }

    @Test
    void capeThrownForwardByAHardStopFallsBackBehind() throws Exception {
        // About 10 blocks a second (a tick a frame), under the 12 the physics allows, then a dead stop.
        wear("t3_cape", null);
        step(0);
        double rest = meanZ(part("BODY", CAPE));
        runAndStop(0.25, 15, 70);
        assertEquals(rest, meanZ(part("BODY", CAPE)), 0.5, "still draped over the front");
    }

    @Test
    void secondDrawingInAFramePausesTheClothAndDrawsTheBoneRigid() throws Exception {
        wear("t3_cape", null);
        step(0);
        assertTrue(active("t3_cape"));
        int sheet = part("BODY", CAPE).size();
        frame();
        assertFalse(active("t3_cape"));
        var rigid = part("BODY", CAPE);
        assertEquals(8, rigid.size(), "the cape cube's two faces");
        for (float[] v : rigid) {
            assertEquals(5, Math.abs(v[0]), 1e-3);
            assertTrue(Math.abs(v[1]) < 1e-3 || Math.abs(v[1] - 15) < 1e-3);
            assertTrue(Math.abs(v[2] - 2.6) < 1e-3 || Math.abs(v[2] - 2.7) < 1e-3);
        }
        step(0);
        assertTrue(active("t3_cape"));
        assertEquals(sheet, part("BODY", CAPE).size());
    }

    @Test
    void featherCapePiecesRideTheSheet() throws Exception {
        wear("t3_feather", null);
        step(0);
        var rest = part("BODY", FEATHER);
        // The feather piece's outer face (z 2.8, behind the sheet) is drawn last, tessellated on the sheet.
        int outer = (int) rest.stream().filter(v -> v[2] > 2.75).count();
        assertTrue(outer > 4, "tessellated: " + outer);
        for (float[] v : rest.subList(rest.size() - outer, rest.size())) assertEquals(2.8, v[2], 1e-3);
        frame();
        assertEquals(4, part("BODY", FEATHER).stream().filter(v -> v[2] > 2.75).count(), "paused: the bone's own face");
        for (int i = 0; i < 10; i++) step(0.15);
        var run = part("BODY", FEATHER);
        assertEquals(rest.size(), run.size());
        assertTrue(meanZ(run.subList(run.size() - outer, run.size())) > 4.8, "carried back with the sheet");
    }

    @Test
    void jumpOfMoreThanThreeBlocksRestartsTheSheetAtRest() throws Exception {
        wear("t3_cape", null);
        step(0);
        var rest = part("BODY", CAPE);
        for (int i = 0; i < 10; i++) step(0.15);
        assertFalse(same(rest, part("BODY", CAPE)));
        step(4);
        assertTrue(same(rest, part("BODY", CAPE)));
    }

    @Test
    void windBlowsTheCapeOnlyUnderOpenSky() throws Exception {
        long time = host.world.time;
        try {
            // At this time the wind blows from the front at its strongest.
            host.world.time = 6404;
            wear("t3_cape", null);
            step(0);
            double rest = meanZ(part("BODY", CAPE));
            for (int i = 0; i < 10; i++) step(0);
            assertEquals(rest, meanZ(part("BODY", CAPE)), 0.3);
            host.world.skyCovered = false;
            for (int i = 0; i < 25; i++) step(0);
            assertTrue(meanZ(part("BODY", CAPE)) > rest + 1.5, "blown back: " + meanZ(part("BODY", CAPE)));
        } finally {
            host.world.time = time;
        }
    }

    /** The feather piece thickened: its moved faces and every wall, opposite walls included, wind the same way about their normals. */
    @Test
    void extrudedFeatherWallsWindLikeItsFaces() {
        var bone = EquipmentArmorModels.get(id("t3_feather")).orElseThrow().bones().stream()
                .filter(b -> b.name().equals("feather_cape_1")).findFirst().orElseThrow();
        float[] bounds = ModelLoadingTest.bounds(bone);
        byte[] alpha = new byte[256];
        Arrays.fill(alpha, (byte) 255);
        var quads = FlatExtruder.extrude(bone.cubes().get(0).quads(), Arrays.copyOf(bounds, 3), Arrays.copyOfRange(bounds, 3, 6),
                new FlatExtruder.AlphaMask(16, 16, alpha), FlatExtruder.FEATHER_THICKNESS);
        Set<Boolean> windings = new HashSet<>();
        int walls = 0;
        for (var q : quads) {
            if (q == null) continue;
            var v = q.vertices();
            var turn = new Vector3f(v[1].pos()).sub(v[0].pos()).cross(new Vector3f(v[2].pos()).sub(v[1].pos()));
            windings.add(turn.dot(q.normal()) > 0);
            if (Math.abs(q.normal().z) < 1e-3) walls++;
        }
        assertEquals(16, walls, "one wall on each border texel edge of the solid 4x4 square");
        assertEquals(1, windings.size());
    }
}
