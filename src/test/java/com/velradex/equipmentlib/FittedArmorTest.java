package com.velradex.equipmentlib;

import static com.velradex.equipmentlib.MeshAccessoryTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.render.AccessoryRenderBridge;
import com.velradex.equipmentlib.client.render.EntityRenderContext;
import java.util.*;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import org.junit.jupiter.api.*;

/** Skin-layer armor fitted into the substituted body parts by the render bridge. */
class FittedArmorTest {
    static final String SKIN = layer("t3_skin"), WIDE = layer("t3_skin_wide");

    @BeforeEach
    @AfterEach
    void reset() {
        new MeshAccessoryTest().reset();
    }

    static Acc skin(String model, float dilation) {
        var item = item("equipmentlib:" + model, model);
        item.skin = true;
        item.dilation = dilation;
        return wear(item, null);
    }

    static double maxAbsX(List<float[]> vertices) {
        return vertices.stream().mapToDouble(v -> Math.abs(v[0])).max().orElseThrow();
    }

    @Test
    void skinLayerItemDrawsItsDilatedCuboidsOnEveryPartAndBends() {
        skin("t3_skin", 0.5f);
        skin("t3_skin_wide", 1f);
        var parts = frame();
        // The part's cuboid and its outer-layer cuboid, six faces each, on all six parts.
        for (String p : PARTS) {
            assertEquals(48, parts.get(p + " " + SKIN), p);
            assertEquals(48, parts.get(p + " " + WIDE), p);
        }
        // The head box is 8 wide, the hat half a pixel more, both grown by the item's dilation.
        var head = part("HEAD", SKIN);
        assertEquals(5, maxAbsX(head), 1e-3);
        assertTrue(head.stream().anyMatch(v -> Math.abs(Math.abs(v[0]) - 4.5) < 1e-3));
        assertEquals(5.5, maxAbsX(part("HEAD", WIDE)), 1e-3);
        var body = part("BODY", SKIN);
        emote("body", 0.8f);
        frame();
        assertFalse(same(body, part("BODY", SKIN)), "bent with the body");
        assertTrue(same(head, part("HEAD", SKIN)));
    }

    /** Mean x of the right arm's lowest skin vertices after bending the arm about z by {@code amount}. */
    static double armEndX(float amount) {
        emote("rightArm", 0).setBend("rightArm", (float) (Math.PI / 2), amount);
        frame();
        var arm = part("RIGHT_ARM", SKIN);
        double bottom = arm.stream().mapToDouble(v -> v[1]).max().orElseThrow();
        return arm.stream().filter(v -> v[1] > bottom - 0.6).mapToDouble(v -> v[0]).average().orElseThrow();
    }

    @Test
    void armBendTurnsAboutTheMiddleOfTheFourPixelArm() {
        skin("t3_skin", 0.5f);
        frame();
        double rest = armEndX(0);
        // Turning about the arm's middle, bends either way carry the lower end equally far to each side.
        assertEquals(rest, (armEndX(0.6f) + armEndX(-0.6f)) / 2, 1e-3);
    }

    @Test
    void partUnderAHiddenLayerPartStillCarriesTheAccessories() {
        skin("t3_skin", 0.5f);
        var model = host.playerModel;
        var drawn = new TreeMap<String, Integer>();
        for (AttachmentTarget target : List.of(AttachmentTarget.HEAD, AttachmentTarget.BODY, AttachmentTarget.RIGHT_ARM,
                AttachmentTarget.LEFT_ARM, AttachmentTarget.RIGHT_LEG, AttachmentTarget.LEFT_LEG)) {
            var layerPart = target.resolveOuter(model);
            var inner = target.resolve(model);
            var buffers = new com.velradex.equipmentlib.example.HostDriver.Recorder();
            var ctx = EntityRenderContext.current();
            layerPart.field_3665 = false;
            ctx.enter(host.player, buffers, model, 1f);
            try {
                // What CpmRedirectModelRendererMixin does on the visible part's proxy.
                var matrices = new class_4587();
                matrices.method_22903();
                inner.method_22703(matrices);
                AccessoryRenderBridge.render(inner, matrices, null, 15728880, class_4608.field_21444, -1);
                matrices.method_22909();
            } finally {
                ctx.leave();
                layerPart.field_3665 = true;
            }
            drawn.put(target.name(), buffers.counts.getOrDefault(SKIN, 0));
        }
        assertEquals(Map.of("HEAD", 48, "BODY", 48, "RIGHT_ARM", 48, "LEFT_ARM", 48, "RIGHT_LEG", 48, "LEFT_LEG", 48), drawn);
    }
}
