package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.velradex.equipmentlib.api.EquipmentLibAPI;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.pose.AnimationClip;
import com.velradex.equipmentlib.client.model.pose.AnimationClips;
import com.velradex.equipmentlib.client.model.pose.AnimationPoses;
import com.velradex.equipmentlib.client.model.pose.MeshAnimationClock;
import com.velradex.equipmentlib.client.model.registry.EquipmentArmorModels;
import com.velradex.equipmentlib.client.render.EntityRenderContext;
import com.velradex.equipmentlib.common.items.EquipmentsArmorItem;
import com.velradex.equipmentlib.example.HostDriver;
import java.util.Set;
import net.minecraft.class_1309;
import net.minecraft.class_1738;
import net.minecraft.class_1741;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PoseClipTest {
    static final class_2960 HAT = ModelLoadingTest.id("t2_hat"); // model + animations/item/t2_hat.animation.json
    static final float RAD = (float) Math.toRadians(1);

    /** A mesh accessory whose starting pose a test may change. */
    static final class Worn extends EquipmentsArmorItem {
        String pose;

        Worn(class_2960 id, String pose) {
            super(id, class_6880.method_40223(new class_1741()), class_1738.class_8051.HELMET, new class_1792.class_1793());
            this.pose = pose;
        }

        @Override
        public String getStartingPoseName() {
            return pose;
        }

        @Override
        public <T extends class_1309> void renderArmorItem(T entity) {
        }
    }

    HostDriver host;
    int age;

    @BeforeEach
    void setUp() {
        host = TestHost.host();
        age = host.player.field_6012;
        EquipmentLibAPI.getInstance().clearAll();
        EquipmentArmorModels.clearCache();
        AnimationClips.clearCache();
        AnimationPoses.clearCache();
        MeshAnimationClock.retainOnly(host.player.method_5667(), Set.of());
    }

    @AfterEach
    void tearDown() {
        EntityRenderContext.current().leave();
        host.player.field_6012 = age;
        EquipmentLibAPI.getInstance().clearAll();
        MeshAnimationClock.retainOnly(host.player.method_5667(), Set.of());
    }

    /** Head-bone position of an equipped t2_hat as EntityRenderContext.enter samples it at the given age, or null. */
    Vector3f sampledAt(int ticks) {
        host.player.field_6012 = ticks;
        var ctx = EntityRenderContext.current();
        ctx.enter(host.player, new HostDriver.Recorder(), host.playerModel, 0f);
        try {
            for (var acc : ctx.accessoriesFor(AttachmentTarget.HEAD))
                if (acc.id().equals(HAT)) return acc.pose().bones().get("armorHead").position();
            return null;
        } finally {
            ctx.leave();
        }
    }

    /** Job: a clip named as starting pose is sampled in enter; looping clips on the entity clock, others from their own start. */
    @Test
    void startingClipIsSampledOnEnter() {
        var hat = new Worn(HAT, "spin");
        var api = EquipmentLibAPI.getInstance();
        api.addRenderingEquipment(host.player, hat);
        api.addRenderingEquipment(host.player, new Worn(ModelLoadingTest.id("t2_geo"), null));
        assertEquals(-5, sampledAt(50).y, 1e-4); // 2.5 s wraps to 0.5 s: half-way to y 10, flipped

        hat.pose = "once";
        assertEquals(0, sampledAt(100).x, 1e-4); // first sight starts the clip
        assertEquals(1, sampledAt(105).x, 1e-4); // 0.25 s later
        api.removeRenderingEquipment(host.player, hat);
        sampledAt(110); // unequipped while t2_geo stays: its clock is dropped
        api.addRenderingEquipment(host.player, hat);
        assertEquals(0, sampledAt(200).x, 1e-4);
    }

    /** Fault check: re-equipping the only accessory must restart its one-shot clip like it does with company. */
    @Test
    void onceClipRestartsAfterLastAccessoryWasRemoved() {
        var hat = new Worn(HAT, "once");
        var api = EquipmentLibAPI.getInstance();
        api.addRenderingEquipment(host.player, hat);
        assertEquals(0, sampledAt(100).x, 1e-4);
        api.removeRenderingEquipment(host.player, hat);
        sampledAt(110); // nothing equipped
        api.addRenderingEquipment(host.player, hat);
        assertEquals(0, sampledAt(200).x, 1e-4);
    }

    /** AnimationClips.get + sampleAt: LOOP wraps (also below 0), ONCE and HOLD clamp and hold the last key, linear keys, unit conversion. */
    @Test
    void clipLoopModesAndInterpolation() {
        AnimationClip spin = AnimationClips.get(HAT, "spin").orElseThrow();
        assertEquals(AnimationClip.LoopMode.LOOP, spin.loop());
        assertEquals(-10, y(spin, 1f), 1e-4);
        assertEquals(-5, y(spin, 2.5f), 1e-4);
        assertEquals(-5, y(spin, -0.5f), 1e-4); // wraps to 1.5 s

        AnimationClip once = AnimationClips.get(HAT, "once").orElseThrow();
        assertEquals(AnimationClip.LoopMode.ONCE, once.loop());
        assertEquals(1, pos(once, 0.25f).x, 1e-4); // "post" keyframe value
        assertEquals(4, pos(once, 5f).x, 1e-4);
        assertEquals(0, pos(once, -1f).x, 1e-4);

        AnimationClip hold = AnimationClips.get(HAT, "hold").orElseThrow();
        assertEquals(AnimationClip.LoopMode.HOLD, hold.loop());
        assertEquals(0.5f, hold.lengthSeconds()); // no animation_length: the last key
        assertEquals(45 * RAD, hold.sampleAt(0.25f).bones().get("armorHead").rotation().x, 1e-5);
        assertEquals(90 * RAD, hold.sampleAt(9f).bones().get("armorHead").rotation().x, 1e-5);

        assertTrue(AnimationClips.get(ModelLoadingTest.id("t2_geo"), "spin").isEmpty()); // no animation file
    }

    /** AnimationPoses.get: the earliest keyframe of each channel, degrees to radians, position Y flipped. */
    @Test
    void poseTakesEarliestKeyframe() {
        var bone = AnimationPoses.get(HAT, "pose").orElseThrow().bones().get("armorHead");
        assertEquals(new Vector3f(0, (float) Math.toRadians(45), 0), bone.rotation());
        assertEquals(new Vector3f(1, -2, 3), bone.position());
        assertTrue(AnimationPoses.get(ModelLoadingTest.id("t2_geo"), "pose").isEmpty());
    }

    static Vector3f pos(AnimationClip clip, float t) {
        return clip.sampleAt(t).bones().get("armorHead").position();
    }

    static float y(AnimationClip clip, float t) {
        return pos(clip, t).y;
    }
}
