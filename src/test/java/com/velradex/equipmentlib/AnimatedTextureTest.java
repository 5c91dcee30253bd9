package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.client.model.texture.AnimatedAccessoryTexture;
import com.velradex.equipmentlib.client.model.texture.AnimatedTextures;
import com.velradex.equipmentlib.example.HostDriver;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** t2_strip.png: four 2x2 frames of distinct colours; its .mcmeta: frametime 2, frames [3, {"index":1}, 0, 2]. */
class AnimatedTextureTest {
    static final class_2960 STRIP = ModelLoadingTest.id("textures/item/t2_strip.png");

    HostDriver host;
    long time;
    int[] frameColour = new int[4];

    @BeforeEach
    void setUp() throws Exception {
        host = TestHost.host();
        time = host.world.time;
        AnimatedTextures.clearCache();
        try (var in = getClass().getResourceAsStream("/assets/equipmentlib/textures/item/t2_strip.png");
             var strip = class_1011.method_4309(in)) {
            for (int f = 0; f < 4; f++) frameColour[f] = strip.method_4315(1, 2 * f + 1);
        }
    }

    @AfterEach
    void tearDown() {
        host.world.time = time;
        AnimatedTextures.clearCache();
    }

    class_1043 registered(class_2960 id) {
        return host.client.method_1531().textures().get(id);
    }

    /** Shown frame: its colour at a pixel of the texture's own image. */
    int shown(class_1043 texture) {
        int c = texture.method_4525().method_4315(1, 1);
        for (int f = 0; f < 4; f++) if (frameColour[f] == c) return f;
        return -1;
    }

    /** Job: a frame strip is registered as a tickable texture; the client tick shows frames by world time, uploading on change. */
    @Test
    void stripAdvancesWithWorldTime() {
        AnimatedTextures.ensureRegistered(STRIP);
        class_1043 tex = registered(STRIP);
        assertInstanceOf(AnimatedAccessoryTexture.class, tex);
        assertEquals(3, shown(tex));
        assertEquals(1, tex.uploadCount());

        host.world.time = 1;
        host.tick(); // time 2: second entry, {"index":1}
        assertEquals(1, shown(tex));
        assertEquals(2, tex.uploadCount());
        host.tick(); // time 3: same entry, no upload
        assertEquals(2, tex.uploadCount());
        host.tick(); // time 4
        assertEquals(0, shown(tex));
    }

    /** Negative world time wraps; a single-frame image is not registered; clearCache closes and forgets, so the id registers anew. */
    @Test
    void wrapSingleFrameAndClear() {
        AnimatedTextures.ensureRegistered(STRIP);
        class_1043 tex = registered(STRIP);
        host.world.time = -3;
        host.tick(); // time -2: entry -1 wraps to the last, frame 2
        assertEquals(2, shown(tex));

        class_2960 single = ModelLoadingTest.id("textures/item/t2_single.png"); // 2x3: less than two square frames
        AnimatedTextures.ensureRegistered(single);
        assertNull(registered(single));

        AnimatedTextures.clearCache();
        assertNull(tex.method_4525());
        AnimatedTextures.ensureRegistered(STRIP);
        assertNotSame(tex, registered(STRIP));
        assertEquals(3, shown(registered(STRIP)));
    }
}
