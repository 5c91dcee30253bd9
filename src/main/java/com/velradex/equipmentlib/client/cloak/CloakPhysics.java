package com.velradex.equipmentlib.client.cloak;

import com.google.common.collect.MapMaker;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.compiled.FlatExtruder;
import com.velradex.equipmentlib.client.model.compiled.QuadSplitter;
import com.velradex.equipmentlib.client.model.render.CompiledModelRenderer;
import com.velradex.equipmentlib.client.render.CpmTransformBridge;
import com.velradex.equipmentlib.client.render.EntityRenderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Cloth under a cloak or feather cloak: a sheet over the cloth bones' rest rectangle, pinned along
 * its top edge to the body frame, pulled by gravity, swung by the wearer's motion and the wind, and
 * kept out of the body and the arms. Positions are in blocks, in the body part frame.
 */
public final class CloakPhysics {
    private static final int COLS = 7;
    private static final int ROWS = 10;
    private static final float MAX_DT = 0.25f;
    private static final float SUBSTEP = 1.0f / 60.0f;
    private static final int ITERATIONS = 4;
    /** Blocks per second squared. */
    private static final float GRAVITY = 9.0f;
    /**
     * Air drag per second on the sheet's world velocity; moving air (wind) drags it along.
     */
    private static final float DRAG = 4.0f;
    /**
     * World speed of the carrier is clamped to 12 blocks per second, as in FeatherCloakPhysics.
     */
    private static final float MAX_SPEED = 12.0f;
    /** The head's box in the body frame, over the body box; vanillaCubeBoneLocal gives the others. */
    private static final float[] HEAD_BOX = {-4, -8, -4, 4, 0, 4};
    /** A part's own pivot, so vanillaCubeBoneLocal gives the box in that part's frame. */
    private static final Vector3f PART_ORIGIN = new Vector3f();

    /**
     * Keyed by entity UUID, then by model id.
     */
    private static final ConcurrentHashMap<UUID, ConcurrentHashMap<class_2960, State>> STATES =
            new ConcurrentHashMap<>();
    /**
     * Keys are weak, so an unreachable model drops its Layout.
     */
    private static final Map<CompiledModel, Layout> LAYOUTS = new MapMaker().weakKeys().makeMap();

    private CloakPhysics() {
    }

    /** Cloth bones are the BODY bones named {@code cape...} or {@code cloak...}. */
    public static boolean isClothBone(@NotNull CompiledModel.CompiledBone bone) {
        return bone.target() == AttachmentTarget.BODY
                && (bone.name().startsWith("cape") || bone.name().startsWith("cloak"));
    }

    public static boolean isSupported(@NotNull CompiledModel model) {
        return layout(model).valid;
    }

    public static void update(
            @NotNull class_1309 entity,
            @NotNull class_2960 modelId,
            @NotNull CompiledModel model,
            @NotNull class_591<?> playerModel,
            @NotNull Matrix4f partPose,
            CompiledModelRenderer.@Nullable BendSnapshot bend,
            float collisionDilation,
            CpmTransformBridge.@Nullable FrameSet cpmFrames,
            float partialTicks
    ) {
        var layout = layout(model);
        if (!layout.valid) return;
        STATES.computeIfAbsent(entity.method_5667(), id -> new ConcurrentHashMap<>())
                .computeIfAbsent(modelId, id -> new State())
                .update(entity, layout, playerModel, partPose, bend, collisionDilation, cpmFrames, partialTicks);
    }

    public static void pause(@NotNull class_1309 entity, @NotNull class_2960 modelId) {
        var state = state(entity, modelId);
        if (state == null) return;
        // Paused time stays out of the next frameDt, and the surface reads as inactive meanwhile.
        state.lastNs = System.nanoTime();
        state.paused = true;
    }

    /** True while a state is live for the model and not paused. */
    public static boolean hasActiveSurface(@NotNull class_1309 entity, @NotNull class_2960 modelId,
                                           @NotNull CompiledModel model) {
        return activeState(entity, modelId, model) != null;
    }

    /**
     * Rest and current frame of the sheet at bind point (x, y); false outside the sheet or without
     * an active state.
     */
    public static boolean sampleSurface(@NotNull class_1309 entity, @NotNull class_2960 modelId,
                                        @NotNull CompiledModel model, float x, float y,
                                        @NotNull SurfaceSample out) {
        var state = activeState(entity, modelId, model);
        return state != null && state.sample(x, y, false, out);
    }

    /** The root vehicle when riding, else the entity itself. */
    public static @NotNull class_1297 motionCarrier(@NotNull class_1309 entity) {
        return entity.method_5668();
    }

    /**
     * Wind in body axes (x to the side, y forward), in blocks per second. It only blows where the
     * sky is visible above the entity; the answer says whether it does.
     */
    public static boolean sampleWindBody(@NotNull class_1309 entity, float sinYaw, float cosYaw,
                                         @NotNull class_2338.class_2339 mutablePos, @NotNull Vector2f out) {
        var world = entity.method_37908();
        var pos = entity.method_19538();
        mutablePos.method_10103((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351) + 1,
                (int) Math.floor(pos.field_1350));
        if (world == null || !world.method_8311(mutablePos)) {
            out.set(0.0f, 0.0f);
            return false;
        }
        // Direction drifts slowly with world time; gusts swell between 0.2 and 1.4 blocks per second.
        float time = world.method_8510();
        float angle = time * 0.0007f;
        float strength = 0.8f + 0.6f * (float) Math.sin(time * 0.013f);
        float windX = (float) Math.cos(angle) * strength;
        float windZ = (float) Math.sin(angle) * strength;
        // Same rotation into body axes as FeatherCloakPhysics uses for the wearer's velocity.
        out.set(windX * cosYaw + windZ * sinYaw, windX * (-sinYaw) + windZ * cosYaw);
        return true;
    }

    /**
     * Draws the cloth bones' quads riding the sheet, split along its rows and columns; with a mask,
     * flat cloth cubes are first thickened along their alpha outline.
     */
    public static void render(@NotNull class_1309 entity, @NotNull class_2960 modelId,
                              @NotNull CompiledModel model, @NotNull class_4587 matrices,
                              @NotNull class_4588 vc, int light, int overlay, int color,
                              FlatExtruder.@Nullable AlphaMask alphaMask) {
        var state = activeState(entity, modelId, model);
        if (state == null) return;
        state.render(state.layout.mesh(alphaMask), matrices.method_23760().method_23761(),
                matrices.method_23760().method_23762(), vc, light, overlay, color);
    }

    @Nullable
    private static State state(class_1309 entity, class_2960 modelId) {
        var states = STATES.get(entity.method_5667());
        return states != null ? states.get(modelId) : null;
    }

    /** The model's state while it is live, not paused and built on the model's current Layout. */
    @Nullable
    private static State activeState(class_1309 entity, class_2960 modelId, CompiledModel model) {
        var state = state(entity, modelId);
        return state != null && state.initialized && !state.paused && state.layout == layout(model) ? state : null;
    }

    private static Layout layout(CompiledModel model) {
        // One Layout per model instance, since states compare layouts by reference.
        synchronized (LAYOUTS) {
            return LAYOUTS.computeIfAbsent(model, Layout::from);
        }
    }

    /** A point of the sheet with its tangent frame, at rest and now. */
    public static final class SurfaceSample {
        public final Vector3f restPosition = new Vector3f();
        public final Vector3f restTangentX = new Vector3f();
        public final Vector3f restTangentY = new Vector3f();
        public final Vector3f restNormal = new Vector3f();
        public final Vector3f position = new Vector3f();
        public final Vector3f tangentX = new Vector3f();
        public final Vector3f tangentY = new Vector3f();
        public final Vector3f normal = new Vector3f();
    }

    /** Samples a carrier's position at a tick delta. */
    public static final class MotionSampler {
        public @NotNull class_243 sample(@NotNull class_1297 carrier, float tickDelta) {
            return carrier.method_30950(tickDelta);
        }
    }

    /** Cloth quad in bind space (pixels), with the sign that keeps its normal on the declared side. */
    private record ClothQuad(CompiledModel.Quad quad, float normalSign) {
    }

    /** A cloth cube baked into the body part frame (pixels), with its bounds. */
    private record ClothCube(CompiledModel.Quad[] quads, int textureIndex, float[] min, float[] max) {
    }

    /**
     * The cloth cubes baked into the body part frame (pixels) and the sheet's rest rectangle
     * (blocks) around them.
     */
    private static final class Layout {
        static final Layout INVALID = new Layout(false, List.of(), 0, 0, 0, 0, 0);

        final boolean valid;
        final List<ClothCube> cubes;
        final float x0, y0, width, height, z;
        FlatExtruder.AlphaMask meshMask;
        List<ClothQuad> mesh;

        private Layout(boolean valid, List<ClothCube> cubes,
                       float x0, float y0, float width, float height, float z) {
            this.valid = valid;
            this.cubes = cubes;
            this.x0 = x0;
            this.y0 = y0;
            this.width = width;
            this.height = height;
            this.z = z;
        }

        static Layout from(CompiledModel model) {
            var bones = model.bones();
            var bindMatrices = new Matrix4f[bones.size()];
            var visiting = new boolean[bones.size()];
            var cubes = new ArrayList<ClothCube>();
            float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            var scratch = new Vector3f();
            for (int i = 0; i < bones.size(); i++) {
                var bone = bones.get(i);
                if (!isClothBone(bone)) continue;
                var bind = FeatherCloakPhysics.Layout.bindMatrix(model, i, bindMatrices, visiting);
                for (var cube : bone.cubes()) {
                    var cubeMatrix = new Matrix4f(bind);
                    if (cube.hasOwnTransform()) {
                        cubeMatrix.translate(cube.pivot().x, cube.pivot().y, cube.pivot().z);
                        cubeMatrix.rotateZYX(cube.rotation().z, cube.rotation().y, cube.rotation().x);
                    }
                    float[] cubeMin = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
                    float[] cubeMax = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
                    // Slots stay indexed by direction ordinal, as FlatExtruder reads them.
                    var quads = new CompiledModel.Quad[cube.quads().length];
                    for (int q = 0; q < quads.length; q++) {
                        var quad = cube.quads()[q];
                        if (quad == null) continue;
                        var vertices = new CompiledModel.Vertex[quad.vertices().length];
                        for (int v = 0; v < vertices.length; v++) {
                            var vertex = quad.vertices()[v];
                            cubeMatrix.transformPosition(vertex.pos(), scratch);
                            for (int k = 0; k < 3; k++) {
                                cubeMin[k] = Math.min(cubeMin[k], scratch.get(k));
                                cubeMax[k] = Math.max(cubeMax[k], scratch.get(k));
                            }
                            vertices[v] = new CompiledModel.Vertex(new Vector3f(scratch), vertex.uvX(), vertex.uvY());
                        }
                        var normal = cubeMatrix.transformDirection(quad.normal(), new Vector3f()).normalize();
                        quads[q] = new CompiledModel.Quad(vertices, normal, quad.direction());
                    }
                    cubes.add(new ClothCube(quads, cube.textureIndex(), cubeMin, cubeMax));
                    for (int k = 0; k < 3; k++) {
                        min[k] = Math.min(min[k], cubeMin[k]);
                        max[k] = Math.max(max[k], cubeMax[k]);
                    }
                }
            }
            // A sheet needs some width and height; a cloth bone without cubes gives none.
            if (cubes.isEmpty() || max[0] - min[0] < 1.0e-3f || max[1] - min[1] < 1.0e-3f) return INVALID;
            return new Layout(true, List.copyOf(cubes), min[0] / 16.0f, min[1] / 16.0f,
                    (max[0] - min[0]) / 16.0f, (max[1] - min[1]) / 16.0f, (min[2] + max[2]) / 32.0f);
        }

        /** The cloth quads, thickened with the mask when one is given and cut at the sheet's grid lines. */
        synchronized List<ClothQuad> mesh(FlatExtruder.AlphaMask mask) {
            if (mesh != null && meshMask == mask) return mesh;
            float[] colCuts = new float[COLS - 2];
            for (int c = 1; c < COLS - 1; c++) colCuts[c - 1] = (x0 + width * c / (COLS - 1)) * 16.0f;
            float[] rowCuts = new float[ROWS - 2];
            for (int r = 1; r < ROWS - 1; r++) rowCuts[r - 1] = (y0 + height * r / (ROWS - 1)) * 16.0f;
            var out = new ArrayList<ClothQuad>();
            for (var cube : cubes) {
                var quads = cube.quads();
                if (mask != null) {
                    // A cube that is not flat keeps its own faces.
                    var thick = FlatExtruder.extrude(quads, cube.min(), cube.max(), mask, FlatExtruder.FEATHER_THICKNESS);
                    if (thick != null) quads = thick;
                }
                var split = new CompiledModel.CompiledCube(null, new Vector3f(), null, quads, cube.textureIndex());
                split = QuadSplitter.split(QuadSplitter.split(split, 0, colCuts), 1, rowCuts);
                for (var quad : split.quads()) {
                    if (quad == null || quad.vertices().length < 4) continue;
                    var v = quad.vertices();
                    var n = new Vector3f(v[1].pos()).sub(v[0].pos()).cross(new Vector3f(v[3].pos()).sub(v[0].pos()));
                    // Fan triangles repeat a vertex; their cross product comes from the other edge pair.
                    if (n.lengthSquared() < 1.0e-12f)
                        n = new Vector3f(v[1].pos()).sub(v[0].pos()).cross(new Vector3f(v[2].pos()).sub(v[0].pos()));
                    out.add(new ClothQuad(quad, n.dot(quad.normal()) < 0.0f ? -1.0f : 1.0f));
                }
            }
            meshMask = mask;
            mesh = List.copyOf(out);
            return mesh;
        }
    }

    /** A box collider in its own frame; points past {@code bendCenterY} are turned by {@code bend} first. */
    private static final class Collider {
        final Matrix4f toLocal = new Matrix4f();
        final Matrix4f toBody = new Matrix4f();
        final float[] min = new float[3];
        final float[] max = new float[3];
        final Quaternionf bend = new Quaternionf();
        float bendCenterY;
        boolean bent;
        boolean active;

        /** {@code box} holds min X, Y, Z then max X, Y, Z in pixels, as vanillaCubeBoneLocal gives them. */
        void set(Matrix4f boxInBody, float[] box, float grow) {
            toBody.set(boxInBody);
            toLocal.set(boxInBody).invert();
            active = toLocal.isFinite();
            for (int k = 0; k < 3; k++) {
                min[k] = (box[k] - grow) / 16.0f;
                max[k] = (box[k + 3] + grow) / 16.0f;
            }
            bendCenterY = (box[1] + box[4]) / 32.0f;
            bent = false;
        }

        void bend(float[] axisAmount, class_2350 bendDir) {
            var axis = new Vector3f((float) Math.cos(axisAmount[0]), 0.0f, (float) Math.sin(axisAmount[0]))
                    .rotate(bendDir.method_23224());
            bend.identity().rotateAxis(axisAmount[1], axis.x, axis.y, axis.z);
            bent = true;
        }

        /**
         * Pushes {@code p} (body frame) out through the box's back face when it lies inside: the
         * sheet hangs behind the wearer, so it never rests on a box or passes to its front.
         */
        void collide(Vector3f p, Vector3f scratch) {
            if (!active) return;
            toLocal.transformPosition(p, scratch);
            boolean turned = bent && scratch.y > bendCenterY;
            if (turned) {
                scratch.y -= bendCenterY;
                bend.transformInverse(scratch);
                scratch.y += bendCenterY;
            }
            for (int k = 0; k < 3; k++) {
                float value = scratch.get(k);
                if (value <= min[k] || value >= max[k]) return;
            }
            scratch.z = max[2];
            if (turned) {
                scratch.y -= bendCenterY;
                bend.transform(scratch);
                scratch.y += bendCenterY;
            }
            toBody.transformPosition(scratch, p);
        }
    }

    /**
     * Per entity and model: the sheet's particles (current and previous positions, blocks, body
     * part frame), the last pose and carrier position, and the colliders.
     */
    private static final class State {
        final Vector3f[] position = new Vector3f[COLS * ROWS];
        final Vector3f[] previous = new Vector3f[COLS * ROWS];
        final Matrix4f lastPose = new Matrix4f();
        final Matrix4f inverse = new Matrix4f();
        final Matrix4f poseDelta = new Matrix4f();
        final Matrix4f armInBody = new Matrix4f();
        final Matrix4f scratchMatrix = new Matrix4f();
        final Vector3f shift = new Vector3f();
        final Vector3f gravity = new Vector3f();
        final Vector3f wind = new Vector3f();
        final Vector3f scratch = new Vector3f();
        final Vector3f edgeA = new Vector3f();
        final Vector3f edgeB = new Vector3f();
        final Vector3f renderNormal = new Vector3f();
        final Vector3f renderPosition = new Vector3f();
        final Vector3f[] deformed = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        final Vector2f windSample = new Vector2f();
        final float[] bendAxisAmount = new float[2];
        final float[] box = new float[6];
        final class_2338.class_2339 skyPos = new class_2338.class_2339();
        final Collider[] colliders = {new Collider(), new Collider(), new Collider(), new Collider()};
        final SurfaceSample surfaceSample = new SurfaceSample();
        final MotionSampler motionSampler = new MotionSampler();
        Layout layout;
        boolean initialized;
        boolean paused;
        long lastNs;
        class_243 lastMotionPos = class_243.field_1353;
        UUID motionCarrierId;

        State() {
            for (int i = 0; i < position.length; i++) {
                position[i] = new Vector3f();
                previous[i] = new Vector3f();
            }
        }

        void update(class_1309 entity, Layout newLayout, class_591<?> playerModel, Matrix4f partPose,
                    CompiledModelRenderer.BendSnapshot bend, float dilation,
                    CpmTransformBridge.FrameSet cpmFrames, float tickDelta) {
            long now = System.nanoTime();
            class_1297 carrier = motionCarrier(entity);
            var motionPos = motionSampler.sample(carrier, tickDelta);
            boolean carrierChanged = !carrier.method_5667().equals(motionCarrierId);
            // A first call, a new Layout, or a jump of more than 3 blocks starts again at rest.
            if (!initialized || layout != newLayout
                    || (!carrierChanged && motionPos.method_1025(lastMotionPos) > 9.0D)) {
                reset(newLayout, partPose, now, motionPos, carrier.method_5667());
                return;
            }
            float frameDt = (now - lastNs) / 1.0e9f;
            lastNs = now;
            paused = false;
            inverse.set(partPose).invert();
            // Too long or invalid frame gap, a new carrier or a pose that cannot be inverted:
            // resync without integrating.
            if (frameDt <= 0.0f || frameDt > MAX_DT || carrierChanged || !inverse.isFinite()) {
                lastPose.set(partPose);
                lastMotionPos = motionPos;
                motionCarrierId = carrier.method_5667();
                return;
            }

            // The body's turn and the carrier's travel since the last frame, seen in the current
            // body frame: the sheet keeps its place in the world while the frame moves under it.
            poseDelta.set(inverse).mul(lastPose);
            lastPose.set(partPose);
            var delta = motionPos.method_1020(lastMotionPos);
            lastMotionPos = motionPos;
            inverse.transformDirection((float) delta.field_1352, (float) delta.field_1351, (float) delta.field_1350, shift);
            float maxShift = MAX_SPEED * frameDt;
            if (shift.lengthSquared() > maxShift * maxShift) shift.normalize(maxShift);
            for (int i = COLS; i < position.length; i++) {
                poseDelta.transformDirection(position[i]).sub(shift);
                poseDelta.transformDirection(previous[i]).sub(shift);
            }

            // Gravity is down in the world; near-zero or non-finite falls back to the part's +Y.
            inverse.transformDirection(0.0f, -1.0f, 0.0f, gravity);
            if (gravity.lengthSquared() < 1.0e-8f || !gravity.isFinite()) gravity.set(0.0f, 1.0f, 0.0f);
            else gravity.normalize();
            float yawRadians = (float) Math.toRadians(entity.method_43078());
            boolean outdoors = sampleWindBody(entity, (float) Math.sin(yawRadians), (float) Math.cos(yawRadians),
                    skyPos, windSample);
            // Body axes: x to the side, forward is -Z in the part frame.
            if (outdoors) wind.set(windSample.x, 0.0f, -windSample.y);
            else wind.zero();
            updateColliders(playerModel, partPose, bend, dilation, cpmFrames);

            // Substeps are about 1/60 s, at least 1 and at most 8, as in FeatherCloakPhysics.
            int steps = Math.max(1, Math.min(8, (int) Math.ceil(frameDt / SUBSTEP)));
            float dt = frameDt / steps;
            float keep = Math.max(0.0f, 1.0f - DRAG * dt);
            for (int step = 0; step < steps; step++) {
                for (int i = COLS; i < position.length; i++) {
                    var p = position[i];
                    var prev = previous[i];
                    // Verlet: velocity from the last step, damped by the air, plus gravity and the
                    // wind's drag.
                    float vx = (p.x - prev.x) * keep, vy = (p.y - prev.y) * keep, vz = (p.z - prev.z) * keep;
                    prev.set(p);
                    p.add(vx + (gravity.x * GRAVITY + wind.x * DRAG) * dt * dt,
                            vy + (gravity.y * GRAVITY + wind.y * DRAG) * dt * dt,
                            vz + (gravity.z * GRAVITY + wind.z * DRAG) * dt * dt);
                }
                for (int iteration = 0; iteration < ITERATIONS; iteration++) relax();
            }
        }

        /** Keeps neighbour distances at rest length, pins the top row and pushes out of the colliders. */
        private void relax() {
            float dx = layout.width / (COLS - 1);
            float dy = layout.height / (ROWS - 1);
            float diagonal = (float) Math.sqrt(dx * dx + dy * dy);
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (c + 1 < COLS) constrain(r * COLS + c, r * COLS + c + 1, dx);
                    if (r + 1 < ROWS) constrain(r * COLS + c, (r + 1) * COLS + c, dy);
                    if (c + 1 < COLS && r + 1 < ROWS) {
                        constrain(r * COLS + c, (r + 1) * COLS + c + 1, diagonal);
                        constrain(r * COLS + c + 1, (r + 1) * COLS + c, diagonal);
                    }
                }
            }
            for (int i = 0; i < position.length; i++) {
                if (i < COLS) {
                    rest(i, position[i]);
                    previous[i].set(position[i]);
                    continue;
                }
                for (var collider : colliders) collider.collide(position[i], scratch);
            }
        }

        private void constrain(int a, int b, float length) {
            var pa = position[a];
            var pb = position[b];
            edgeA.set(pb).sub(pa);
            float distance = edgeA.length();
            if (distance < 1.0e-6f) return;
            // Pinned particles do not move; the other end takes the whole correction.
            float wa = a < COLS ? 0.0f : 1.0f;
            float wb = b < COLS ? 0.0f : 1.0f;
            if (wa + wb == 0.0f) return;
            edgeA.mul((distance - length) / distance / (wa + wb));
            pa.fma(wa, edgeA);
            pb.fma(-wb, edgeA);
        }

        /**
         * The body box of the part frame, the head over it (so the sheet cannot fold over the
         * shoulders) and both arms. CPM frames, when valid, place the arms;
         * else the arm frames captured in this render, else the player model's arm parts. The
         * bend snapshot turns the lower half of each box.
         */
        private void updateColliders(class_591<?> playerModel, Matrix4f partPose,
                                     CompiledModelRenderer.BendSnapshot bend, float dilation,
                                     CpmTransformBridge.FrameSet cpmFrames) {
            AttachmentTarget.BODY.vanillaCubeBoneLocal(PART_ORIGIN, box);
            colliders[0].set(scratchMatrix.identity(), box, dilation);
            if (CompiledModelRenderer.bendOf(bend, AttachmentTarget.BODY, bendAxisAmount))
                colliders[0].bend(bendAxisAmount, class_2350.field_11033);
            colliders[1].set(scratchMatrix.identity(), HEAD_BOX, dilation);
            var context = EntityRenderContext.current();
            for (int side = 0; side < 2; side++) {
                var target = side == 0 ? AttachmentTarget.RIGHT_ARM : AttachmentTarget.LEFT_ARM;
                var captured = context.armFrame(target);
                if (cpmFrames != null && cpmFrames.valid()) {
                    armInBody.set(cpmFrames.body()).invert()
                            .mul(side == 0 ? cpmFrames.rightArm() : cpmFrames.leftArm());
                } else if (captured != null) {
                    armInBody.set(partPose).invert().mul(captured);
                } else {
                    partFrame(playerModel.field_3391, armInBody).invert()
                            .mul(partFrame(target.resolve(playerModel), scratchMatrix));
                }
                var collider = colliders[2 + side];
                target.vanillaCubeBoneLocal(PART_ORIGIN, box);
                collider.set(armInBody, box, dilation);
                if (CompiledModelRenderer.bendOf(bend, target, bendAxisAmount))
                    collider.bend(bendAxisAmount, class_2350.field_11036);
            }
        }

        /** The part's own transform, as {@code class_630.method_22703} applies it. */
        private static Matrix4f partFrame(class_630 part, Matrix4f out) {
            return out.translation(part.field_3657 / 16.0f, part.field_3656 / 16.0f, part.field_3655 / 16.0f)
                    .rotateZYX(part.field_3674, part.field_3675, part.field_3654);
        }

        private void rest(int index, Vector3f out) {
            int r = index / COLS;
            int c = index % COLS;
            out.set(layout.x0 + layout.width * c / (COLS - 1), layout.y0 + layout.height * r / (ROWS - 1), layout.z);
        }

        private void reset(Layout newLayout, Matrix4f partPose, long now, class_243 motionPos, UUID carrierId) {
            layout = newLayout;
            for (int i = 0; i < position.length; i++) {
                rest(i, position[i]);
                previous[i].set(position[i]);
            }
            lastPose.set(partPose);
            lastMotionPos = motionPos;
            motionCarrierId = carrierId;
            lastNs = now;
            paused = false;
            initialized = true;
        }

        /**
         * Bilinear point of the sheet at bind point (x, y) with its tangents; {@code clamp} pulls
         * points just outside the rectangle onto its border instead of answering false.
         */
        boolean sample(float x, float y, boolean clamp, SurfaceSample out) {
            float gx = (x - layout.x0) / layout.width * (COLS - 1);
            float gy = (y - layout.y0) / layout.height * (ROWS - 1);
            if (!clamp && (gx < -1.0e-3f || gy < -1.0e-3f || gx > COLS - 1 + 1.0e-3f || gy > ROWS - 1 + 1.0e-3f))
                return false;
            gx = Math.max(0.0f, Math.min(COLS - 1, gx));
            gy = Math.max(0.0f, Math.min(ROWS - 1, gy));
            int c = Math.min((int) gx, COLS - 2);
            int r = Math.min((int) gy, ROWS - 2);
            float fx = gx - c;
            float fy = gy - r;
            var p00 = position[r * COLS + c];
            var p10 = position[r * COLS + c + 1];
            var p01 = position[(r + 1) * COLS + c];
            var p11 = position[(r + 1) * COLS + c + 1];
            out.position.set(p00).lerp(p10, fx).lerp(edgeA.set(p01).lerp(p11, fx), fy);
            out.tangentX.set(p10).sub(p00).lerp(edgeA.set(p11).sub(p01), fy).normalize();
            out.tangentY.set(p01).sub(p00).lerp(edgeB.set(p11).sub(p10), fx);
            out.tangentX.cross(out.tangentY, out.normal).normalize();
            out.normal.cross(out.tangentX, out.tangentY);
            out.restPosition.set(x, y, layout.z);
            out.restTangentX.set(1.0f, 0.0f, 0.0f);
            out.restTangentY.set(0.0f, 1.0f, 0.0f);
            out.restNormal.set(0.0f, 0.0f, 1.0f);
            return out.position.isFinite() && out.normal.isFinite();
        }

        void render(List<ClothQuad> mesh, Matrix4f positionMatrix, Matrix3f normalMatrix,
                    class_4588 vc, int light, int overlay, int color) {
            var s = surfaceSample;
            for (var cloth : mesh) {
                var vertices = cloth.quad().vertices();
                boolean ok = true;
                for (int i = 0; i < 4 && ok; i++) {
                    var bind = vertices[i].pos();
                    float bx = bind.x / 16.0f, by = bind.y / 16.0f, bz = bind.z / 16.0f;
                    ok = sample(bx, by, true, s);
                    // The offset from the rest point, in the rest frame, rebuilt in the current frame.
                    float dx = bx - s.restPosition.x, dy = by - s.restPosition.y, dz = bz - s.restPosition.z;
                    deformed[i].set(s.position).fma(dx, s.tangentX).fma(dy, s.tangentY).fma(dz, s.normal);
                }
                if (!ok) continue;
                edgeA.set(deformed[1]).sub(deformed[0]);
                edgeB.set(deformed[3]).sub(deformed[0]);
                edgeA.cross(edgeB, renderNormal);
                if (renderNormal.lengthSquared() < 1.0e-12f) {
                    edgeB.set(deformed[2]).sub(deformed[0]);
                    edgeA.cross(edgeB, renderNormal);
                }
                // Collapsed quads are skipped.
                if (renderNormal.lengthSquared() < 1.0e-12f) continue;
                renderNormal.mul(cloth.normalSign()).normalize();
                normalMatrix.transform(renderNormal).normalize();
                for (int i = 0; i < 4; i++) {
                    positionMatrix.transformPosition(deformed[i], renderPosition);
                    vc.method_22912(renderPosition.x, renderPosition.y, renderPosition.z)
                            .method_39415(color).method_22913(vertices[i].uvX(), vertices[i].uvY())
                            .method_22922(overlay).method_60803(light)
                            .method_22914(renderNormal.x, renderNormal.y, renderNormal.z);
                }
            }
        }
    }
}
