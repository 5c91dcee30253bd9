/*
 * Drives procedural motion for a feather cloak model, keeping one State per entity UUID and model
 * id. Each State integrates spring-damped cape pitch, yaw and roll, an activity level, smoothed
 * wind and a separate pendant swing, driven by body pose changes, motion-carrier movement and
 * turning. A Layout is built once per CompiledModel: bones are sorted by name prefix and cape
 * quads are captured in bind space. Callers run update each frame; transform and renderCape return
 * or draw nothing until a State is initialized against the same Layout, and retainOnly, discard
 * and clearAll drop stored state.
 */
package com.velradex.equipmentlib.client.cloak;

import com.google.common.collect.MapMaker;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.render.CompiledModelRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Physics for the feather cloak: cape surface, head and arm feather flutter and pendant swing.
 */
public final class FeatherCloakPhysics {
    /**
     * Motion kinds stored in Motion.kind; Layout.from assigns them from bone name prefixes, and
     * bones with none of the prefixes get no Motion.
     */
    private static final int CAPE = 0;
    private static final int HEAD = 1;
    private static final int ARM = 2;
    private static final int PENDANT = 3;
    /**
     * Spring constants used by updatePendant: stiffness pulls pendant pitch and roll toward their
     * targets, and damping is multiplied by velocity each substep.
     */
    private static final float PENDANT_STIFFNESS = 44.0f;
    private static final float PENDANT_DAMPING = 2.4f;
    /**
     * Pendant pitch runs from -1.2 (forward stop) to 0 (chest stop, which bounces); roll is held
     * within plus or minus 0.85 radians.
     */
    private static final float PENDANT_CHEST_LIMIT = 0.0f;
    private static final float PENDANT_FORWARD_LIMIT = -1.2f;
    private static final float PENDANT_ROLL_LIMIT = 0.85f;
    /**
     * Frame gaps above this many seconds are resynced in update rather than integrated, so a hitch
     * cannot inject one huge step.
     */
    private static final float MAX_DT = 0.25f;
    /**
     * Target substep length: update splits frameDt into ceil(frameDt / SUBSTEP) steps, at least 1
     * and at most 8; for example 0.05 s becomes 3 steps of about 0.0167 s.
     */
    private static final float SUBSTEP = 1.0f / 60.0f;
    /**
     * Grid used to tessellate large surface quads: 8 by 14 cells, which needs (8+1)*(14+1) = 135
     * vertex slots.
     */
    private static final int SURFACE_COLS = 8;
    private static final int SURFACE_ROWS = 14;
    private static final int SURFACE_GRID_COUNT = (SURFACE_COLS + 1) * (SURFACE_ROWS + 1);

    /**
     * Outer key is the entity UUID, inner key the model id; both levels are concurrent maps, so
     * lookups, inserts and removals need no outside lock.
     */
    private static final ConcurrentHashMap<UUID, ConcurrentHashMap<class_2960, State>> STATES =
            new ConcurrentHashMap<>();
    /**
     * Weak keys let a Layout be collected once its CompiledModel is no longer referenced
     * elsewhere; every read and build goes through layout(), which synchronizes on this map.
     */
    private static final Map<CompiledModel, Layout> LAYOUTS = new MapMaker().weakKeys().makeMap();

    private FeatherCloakPhysics() {
    }

    /**
     * True when at least one bone of the model carries a cape, head, arm or pendant prefix.
     */
    public static boolean isSupported(@NotNull CompiledModel model) {
        return layout(model).valid;
    }

    /**
     * Per-frame entry point: unsupported models are ignored, otherwise the State for this entity
     * and model id is created on first use and advanced.
     */
    public static void update(
            @NotNull class_1309 entity,
            @NotNull class_2960 modelId,
            @NotNull CompiledModel model,
            @NotNull Matrix4f bodyPose,
            float tickDelta
    ) {
        var layout = layout(model);
        if (!layout.valid) return;
        // A freshly created State is uninitialized, so its first update only runs reset and
        // integrates nothing.
        var state = STATES
                .computeIfAbsent(entity.method_5667(), id -> new ConcurrentHashMap<>())
                .computeIfAbsent(modelId, id -> new State());
        state.update(entity, modelId, model, layout, bodyPose, tickDelta);
    }

    /**
     * Keeps the entry but refreshes lastNs, so the next update measures its gap from now, and
     * clears dynamicCape so renderCape draws nothing and skipCubes lets the normal cape cubes show
     * until update recomputes it.
     */
    public static void pause(@NotNull class_1309 entity, @NotNull class_2960 modelId) {
        var states = STATES.get(entity.method_5667());
        var state = states != null ? states.get(modelId) : null;
        if (state == null) return;
        state.lastNs = System.nanoTime();
        state.dynamicCape = false;
    }

    /**
     * Returns the State only when it was initialized against the Layout now cached for this model;
     * after a model change the stale State is ignored until update resets it.
     */
    @Nullable
    public static CompiledModelRenderer.BoneTransform transform(
            @NotNull class_1309 entity,
            @NotNull class_2960 modelId,
            @NotNull CompiledModel model
    ) {
        var states = STATES.get(entity.method_5667());
        var state = states != null ? states.get(modelId) : null;
        var layout = layout(model);
        return state != null && state.initialized && state.layout == layout ? state : null;
    }

    /**
     * Draws the deformed cape only while the last update found an active surface; otherwise
     * nothing is emitted here and skipCubes leaves the bind-pose cubes to the normal renderer.
     */
    public static void renderCape(
            @NotNull class_1309 entity,
            @NotNull class_2960 modelId,
            @NotNull CompiledModel model,
            @NotNull class_4587 matrices,
            @NotNull class_4588 vc,
            int light,
            int overlay,
            int color
    ) {
        var states = STATES.get(entity.method_5667());
        var state = states != null ? states.get(modelId) : null;
        var layout = layout(model);
        if (state == null || !state.initialized || state.layout != layout || !state.dynamicCape) return;
        state.renderCape(entity, modelId, model, matrices, vc, light, overlay, color);
    }

    /**
     * Removes this entity's states whose model ids are not in the set; the two-argument remove
     * drops the outer entry only if it is still this same, now empty, map.
     */
    public static void retainOnly(@NotNull UUID uuid, @NotNull Set<class_2960> modelIds) {
        var states = STATES.get(uuid);
        if (states == null) return;
        states.keySet().removeIf(id -> !modelIds.contains(id));
        if (states.isEmpty()) STATES.remove(uuid, states);
    }

    public static void discard(@NotNull UUID uuid) {
        STATES.remove(uuid);
    }

    /**
     * Clearing LAYOUTS as well means later calls rebuild each Layout, and since all States are
     * gone none of them refers to an old Layout.
     */
    public static void clearAll() {
        STATES.clear();
        LAYOUTS.clear();
    }

    /**
     * computeIfAbsent runs under the lock, so a Layout is built at most once per model while the
     * lock is held.
     */
    private static Layout layout(CompiledModel model) {
        synchronized (LAYOUTS) {
            return LAYOUTS.computeIfAbsent(model, Layout::from);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Wraps degrees into [-180, 180): 350 becomes -10, and -190 (which % leaves as -190) becomes
     * 170.
     */
    private static float wrapDegrees(float value) {
        value %= 360.0f;
        if (value >= 180.0f) value -= 360.0f;
        if (value < -180.0f) value += 360.0f;
        return value;
    }

    /**
     * Per-bone animation values: depth 0..1 along the cape's vertical pivot range, phase in
     * radians, speed in radians per second of time, side from pivot x, and direction ±1 for the
     * pulse.
     */
    private record Motion(int kind, float depth, float phase, float speed, float side, float direction) {
    }

    /**
     * Quad corner in bind space, in model units divided by 16, with its texture coordinates.
     */
    private record BindVertex(float x, float y, float z, float u, float v) {
    }

    /**
     * One cube face in bind space. Its area decides both tessellation and surface classification,
     * and normalSign makes the normal rebuilt at render time face the same way as the model
     * normal.
     */
    private static final class CapeQuad {
        final BindVertex[] vertices;
        final Vector3f bindNormal;
        final float area;
        final float normalSign;

        CapeQuad(BindVertex[] vertices, Vector3f bindNormal) {
            this.vertices = vertices;
            this.bindNormal = bindNormal;
            // Area splits the quad along the 0–2 diagonal; a flat 1 by 2 rectangle gives 1 + 1 =
            // 2.
            this.area = triangleArea(vertices[0], vertices[1], vertices[2])
                    + triangleArea(vertices[0], vertices[2], vertices[3]);
            float abX = vertices[1].x - vertices[0].x;
            float abY = vertices[1].y - vertices[0].y;
            float abZ = vertices[1].z - vertices[0].z;
            float adX = vertices[3].x - vertices[0].x;
            float adY = vertices[3].y - vertices[0].y;
            float adZ = vertices[3].z - vertices[0].z;
            float nx = abY * adZ - abZ * adY;
            float ny = abZ * adX - abX * adZ;
            float nz = abX * adY - abY * adX;
            // Uses the same edges 0→1 and 0→3 as emitQuad; when that cross product points against
            // the transformed model normal, -1 flips every rendered normal of this quad.
            this.normalSign = nx * bindNormal.x + ny * bindNormal.y + nz * bindNormal.z < 0.0f ? -1.0f : 1.0f;
        }

        /**
         * Half the length of the cross product of edges a→b and a→c.
         */
        private static float triangleArea(BindVertex a, BindVertex b, BindVertex c) {
            float abX = b.x - a.x;
            float abY = b.y - a.y;
            float abZ = b.z - a.z;
            float acX = c.x - a.x;
            float acY = c.y - a.y;
            float acZ = c.z - a.z;
            float x = abY * acZ - abZ * acY;
            float y = abZ * acX - abX * acZ;
            float z = abX * acY - abY * acX;
            return 0.5f * (float) Math.sqrt(x * x + y * y + z * z);
        }
    }

    /**
     * Cape bone captured in bind space: its origin as anchor, all its quads, and the largest quad
     * area. Layout.from sets surface afterwards, once every piece is known.
     */
    private static final class CapePiece {
        final int boneIndex;
        final float anchorX;
        final float anchorY;
        final float anchorZ;
        final CapeQuad[] quads;
        final float maxQuadArea;
        boolean surface;

        private CapePiece(int boneIndex, float anchorX, float anchorY, float anchorZ, CapeQuad[] quads, float maxQuadArea) {
            this.boneIndex = boneIndex;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.anchorZ = anchorZ;
            this.quads = quads;
            this.maxQuadArea = maxQuadArea;
        }

        /**
         * Transforms each cube's quads by the bone bind matrix, plus the cube's own pivot
         * translation and ZYX rotation when it has one.
         */
        static CapePiece from(CompiledModel model, int boneIndex, Matrix4f boneMatrix) {
            var bone = model.bones().get(boneIndex);
            var scratch = new Vector3f();
            // The anchor is the bone origin pushed through the bind matrix and scaled by 1/16 like
            // the vertices, so both are in the units passed to sampleSurface.
            boneMatrix.transformPosition(0.0f, 0.0f, 0.0f, scratch);
            float anchorX = scratch.x / 16.0f;
            float anchorY = scratch.y / 16.0f;
            float anchorZ = scratch.z / 16.0f;

            var quads = new ArrayList<CapeQuad>();
            float maxArea = 0.0f;
            for (var cube : bone.cubes()) {
                var cubeMatrix = new Matrix4f(boneMatrix);
                if (cube.hasOwnTransform()) {
                    cubeMatrix.translate(cube.pivot().x, cube.pivot().y, cube.pivot().z);
                    cubeMatrix.rotateZYX(cube.rotation().z, cube.rotation().y, cube.rotation().x);
                }
                for (var quad : cube.quads()) {
                    // Null faces and faces with fewer than four vertices are skipped because
                    // CapeQuad always reads exactly four corners.
                    if (quad == null || quad.vertices().length < 4) continue;
                    var vertices = new BindVertex[4];
                    for (int index = 0; index < 4; index++) {
                        var vertex = quad.vertices()[index];
                        cubeMatrix.transformPosition(vertex.pos(), scratch);
                        vertices[index] = new BindVertex(
                                scratch.x / 16.0f,
                                scratch.y / 16.0f,
                                scratch.z / 16.0f,
                                vertex.uvX(),
                                vertex.uvY()
                        );
                    }
                    var bindNormal = new Vector3f();
                    // transformDirection ignores the matrix translation; the result is
                    // renormalized because the cube rotation may still change its length.
                    cubeMatrix.transformDirection(quad.normal(), bindNormal).normalize();
                    var capeQuad = new CapeQuad(vertices, bindNormal);
                    quads.add(capeQuad);
                    maxArea = Math.max(maxArea, capeQuad.area);
                }
            }
            return new CapePiece(boneIndex, anchorX, anchorY, anchorZ, quads.toArray(CapeQuad[]::new), maxArea);
        }
    }

    /**
     * Immutable per-model result of bone classification; INVALID is one shared instance for models
     * with no recognised bone.
     */
    static final class Layout {
        static final Layout INVALID = new Layout(false, new Motion[0], new CapePiece[0]);

        final boolean valid;
        final Motion[] motions;
        final CapePiece[] capePieces;

        private Layout(boolean valid, Motion[] motions, CapePiece[] capePieces) {
            this.valid = valid;
            this.motions = motions;
            this.capePieces = capePieces;
        }

        /**
         * The first pass finds the vertical pivot range of cape bones for depth. The second builds
         * a Motion for each recognised bone and a CapePiece for each cape bone, leaving
         * unrecognised bones as null entries in motions.
         */
        static Layout from(CompiledModel model) {
            var bones = model.bones();
            var motions = new Motion[bones.size()];
            var capePieces = new ArrayList<CapePiece>();
            int count = 0;
            float minCapeY = Float.POSITIVE_INFINITY;
            float maxCapeY = Float.NEGATIVE_INFINITY;
            for (var bone : bones) {
                if (!bone.name().startsWith("feather_cape_")) continue;
                minCapeY = Math.min(minCapeY, bone.pivot().y);
                maxCapeY = Math.max(maxCapeY, bone.pivot().y);
            }
            var bindMatrices = new Matrix4f[bones.size()];
            var visiting = new boolean[bones.size()];
            for (int i = 0; i < bones.size(); i++) {
                var bone = bones.get(i);
                String name = bone.name();
                int kind;
                if (name.startsWith("feather_cape_")) kind = CAPE;
                else if (name.startsWith("feather_head_")) kind = HEAD;
                else if (name.startsWith("feather_right_arm_") || name.startsWith("feather_left_arm_")) kind = ARM;
                else if (name.startsWith("pendant_")) kind = PENDANT;
                else continue;
                // Cape pivots spanning y 4 to 24 give a bone at y 14 a depth of (14-4)/20 = 0.5;
                // with a range under 1e-4, and for all other kinds, depth is 0.5.
                float depth = kind == CAPE && maxCapeY - minCapeY > 1.0e-4f
                        ? clamp((bone.pivot().y - minCapeY) / (maxCapeY - minCapeY), 0.0f, 1.0f)
                        : 0.5f;
                // Hash bits seed the motion: the low 16 give phase (0xffff maps to 2π), the next 8
                // give speed from 3.4 to 6.5, and bit 24 chooses the pulse direction.
                int hash = kind == CAPE ? capeMotionHash(bone.pivot()) : name.hashCode();
                float phase = ((hash & 0xffff) / 65535.0f) * 6.2831855f;
                float speed = 3.4f + (((hash >>> 16) & 0xff) / 255.0f) * 3.1f;
                // Pivot x of 4 gives side 0.5, while -12 clamps to -1.
                float side = clamp(bone.pivot().x / 8.0f, -1.0f, 1.0f);
                float direction = ((hash >>> 24) & 1) == 0 ? -1.0f : 1.0f;
                motions[i] = new Motion(kind, depth, phase, speed, side, direction);
                // Bind matrices are computed lazily through the shared arrays, so a parent is
                // built once even when several cape bones need it.
                if (kind == CAPE) capePieces.add(CapePiece.from(model, i, bindMatrix(model, i, bindMatrices, visiting)));
                count++;
            }
            float largestArea = 0.0f;
            for (var piece : capePieces) largestArea = Math.max(largestArea, piece.maxQuadArea);
            // A piece whose largest quad reaches 72% of the cape's largest quad is deformed as a
            // surface: with a largest area of 2.0 the threshold is 1.44. When every area is zero,
            // all pieces stay rigid.
            if (largestArea > 0.0f) {
                for (var piece : capePieces) piece.surface = piece.maxQuadArea >= largestArea * 0.72f;
            }
            return count > 0 ? new Layout(true, motions, capePieces.toArray(CapePiece[]::new)) : INVALID;
        }

        // Cape bones are hashed by pivot, so pieces sharing a pivot move in sync.
        private static int capeMotionHash(Vector3f pivot) {
            // Raw float bits are combined, so pivots match only when every component has the same
            // bits; 0.0 and -0.0 count as different.
            int hash = 17;
            hash = 31 * hash + Float.floatToIntBits(pivot.x);
            hash = 31 * hash + Float.floatToIntBits(pivot.y);
            hash = 31 * hash + Float.floatToIntBits(pivot.z);
            return hash;
        }

        /**
         * Memoized bind matrix. The parent's matrix is reused only when the parent shares this
         * bone's attachment target; otherwise the chain restarts from identity. The visiting flags
         * end a parent cycle by returning identity for the bone being revisited.
         */
        static Matrix4f bindMatrix(CompiledModel model, int index, Matrix4f[] cache, boolean[] visiting) {
            if (cache[index] != null) return cache[index];
            if (visiting[index]) return new Matrix4f();
            visiting[index] = true;
            var bones = model.bones();
            var bone = bones.get(index);
            int parentIndex = model.parentIndex(index);
            float parentX = 0.0f;
            float parentY = 0.0f;
            float parentZ = 0.0f;
            Matrix4f matrix;
            if (parentIndex >= 0 && parentIndex < bones.size()
                    && bones.get(parentIndex).target() == bone.target()) {
                matrix = new Matrix4f(bindMatrix(model, parentIndex, cache, visiting));
                var parentPivot = bones.get(parentIndex).pivot();
                parentX = parentPivot.x;
                parentY = parentPivot.y;
                parentZ = parentPivot.z;
            } else {
                matrix = new Matrix4f();
            }
            // Translation is the pivot relative to the parent pivot because the parent matrix
            // already includes that pivot: parent (0,10,0) and child (0,12,2) give (0,2,2).
            matrix.translate(bone.pivot().x - parentX, bone.pivot().y - parentY, bone.pivot().z - parentZ);
            if (bone.hasRotation()) matrix.rotateZYX(bone.rotation().z, bone.rotation().y, bone.rotation().x);
            visiting[index] = false;
            cache[index] = matrix;
            return matrix;
        }
    }

    /**
     * Holds the integrated cloak values and also serves as the BoneTransform returned by
     * transform. Its final vectors and arrays are scratch space reused by every frame and vertex,
     * so the render paths allocate nothing per call.
     */
    private static final class State implements CompiledModelRenderer.BoneTransform {
        final Matrix4f lastBodyPose = new Matrix4f();
        final Matrix4f bodyInverse = new Matrix4f();
        final Matrix4f poseDelta = new Matrix4f();
        final Vector3f gravityLocal = new Vector3f();
        final Vector3f previousDown = new Vector3f();
        final Vector2f windSample = new Vector2f();
        final class_2338.class_2339 skyPos = new class_2338.class_2339();
        final Quaternionf renderRotation = new Quaternionf();
        final Quaternionf twitchRotation = new Quaternionf();
        final CloakPhysics.SurfaceSample surfaceSample = new CloakPhysics.SurfaceSample();
        final Vector3f bindPoint = new Vector3f();
        final Vector3f dynamicAnchor = new Vector3f();
        final Vector3f relativePoint = new Vector3f();
        final Vector3f edgeA = new Vector3f();
        final Vector3f edgeB = new Vector3f();
        final Vector3f localNormal = new Vector3f();
        final Vector3f renderNormal = new Vector3f();
        final Vector3f renderPosition = new Vector3f();
        /**
         * Grid buffers filled by fillSurfaceGrid and indexed through surfaceIndex, one slot per
         * grid vertex.
         */
        final Vector3f[] surfacePositions = new Vector3f[SURFACE_GRID_COUNT];
        final float[] surfaceU = new float[SURFACE_GRID_COUNT];
        final float[] surfaceV = new float[SURFACE_GRID_COUNT];
        /**
         * Four-corner buffers shared by fillSurfaceQuad, renderRigidPiece and the four-corner
         * emitQuad overload.
         */
        final Vector3f[] quadPositions = new Vector3f[4];
        final float[] quadU = new float[4];
        final float[] quadV = new float[4];
        Layout layout;
        boolean initialized;
        boolean dynamicCape;
        long lastNs;
        final CloakPhysics.MotionSampler motionSampler = new CloakPhysics.MotionSampler();
        /**
         * Overwritten by reset before any movement delta is taken from it.
         */
        class_243 lastMotionPos = class_243.field_1353;
        UUID motionCarrierId;
        float lastYaw;
        /**
         * Clock driving every flutter wave; reset seeds it and update adds each integrated
         * frameDt.
         */
        float time;
        float windX;
        float windZ;
        float pitch;
        float yaw;
        float roll;
        float pitchVelocity;
        float yawVelocity;
        float rollVelocity;
        /**
         * Smoothed 0..1 measure of movement, turning and wind that scales flutter amplitude.
         */
        float activity;
        float pendantPitch;
        float pendantRoll;
        float pendantPitchVelocity;
        float pendantRollVelocity;
        /**
         * Pendant-smoothed forward, strafe and yaw rate; updatePendant turns their frame-to-frame
         * changes into velocity kicks.
         */
        float pendantForward;
        float pendantStrafe;
        float pendantYawRate;

        State() {
            for (int i = 0; i < surfacePositions.length; i++) surfacePositions[i] = new Vector3f();
            for (int i = 0; i < quadPositions.length; i++) quadPositions[i] = new Vector3f();
        }

        /**
         * Order matters: dynamicCape is refreshed and the carrier sampled first, then the reset or
         * resync checks, then pose impulses, carrier velocity, wind, targets, cloak springs, and
         * finally the pendant.
         */
        void update(class_1309 entity, class_2960 modelId, CompiledModel model, Layout newLayout, Matrix4f bodyPose, float tickDelta) {
            dynamicCape = CloakPhysics.hasActiveSurface(entity, modelId, model);
            long now = System.nanoTime();
            class_1297 motionCarrier = CloakPhysics.motionCarrier(entity);
            var newMotionCarrierId = motionCarrier.method_5667();
            var motionPos = motionSampler.sample(motionCarrier, tickDelta);
            boolean carrierChanged = !newMotionCarrierId.equals(motionCarrierId);
            // Reset runs when the State is new, when the Layout changed, or when the same
            // carrier's method_1025 against the last position exceeds 9; a carrier change is
            // handled further down without a reset.
            if (!initialized || layout != newLayout
                    || (!carrierChanged && motionPos.method_1025(lastMotionPos) > 9.0D)) {
                reset(entity, newLayout, bodyPose, now, motionPos, newMotionCarrierId);
                return;
            }
            // Frame time comes from nanoTime, not tickDelta; 16.7 ms gives 0.0167.
            float frameDt = (now - lastNs) / 1.0e9f;
            lastNs = now;
            // Too long or invalid frame gap: resync without integrating.
            if (frameDt <= 0.0f || frameDt > MAX_DT) {
                lastBodyPose.set(bodyPose);
                lastMotionPos = motionPos;
                motionCarrierId = newMotionCarrierId;
                lastYaw = entity.method_43078();
                // Angles and wind are kept and only velocities are zeroed, so motion resumes from
                // its last shape without a burst.
                rollVelocity = yawVelocity = pitchVelocity = pendantRollVelocity = pendantPitchVelocity = 0.0f;
                return;
            }

            // The inverse of the current pose times the last pose maps directions from the
            // previous body frame into the current one; a singular pose yields non-finite values
            // and triggers reset.
            bodyInverse.set(bodyPose).invert();
            poseDelta.set(bodyInverse).mul(lastBodyPose);
            if (!bodyInverse.isFinite() || !poseDelta.isFinite()) {
                reset(entity, newLayout, bodyPose, now, motionPos, newMotionCarrierId);
                return;
            }

            // World down expressed in body space; a degenerate result falls back to (0,1,0), whose
            // atan2 pitch and roll are both 0.
            bodyInverse.transformDirection(0.0f, -1.0f, 0.0f, gravityLocal);
            if (gravityLocal.lengthSquared() < 1.0e-8f || !gravityLocal.isFinite()) gravityLocal.set(0.0f, 1.0f, 0.0f);
            else gravityLocal.normalize();
            // Tilt angles from body-space gravity: gravityLocal (0, 0.8, 0.6) gives a pitch of
            // atan2(0.6, 0.8), about 0.64.
            float gravityPitch = (float) Math.atan2(gravityLocal.z, gravityLocal.y);
            float gravityRoll = -(float) Math.atan2(gravityLocal.x, gravityLocal.y);

            // Rotation of the body since the last frame, seen in the current body frame.
            poseDelta.transformDirection(0.0f, 1.0f, 0.0f, previousDown);
            if (previousDown.lengthSquared() > 1.0e-8f && previousDown.isFinite()) {
                previousDown.normalize();
                // Each impulse is clamped to ±0.35 before being scaled by 1.8, so one sharp turn
                // adds at most 0.63 rad/s.
                float posePitchImpulse = clamp((float) Math.atan2(previousDown.z, previousDown.y), -0.35f, 0.35f);
                float poseRollImpulse = clamp(-(float) Math.atan2(previousDown.x, previousDown.y), -0.35f, 0.35f);
                pitchVelocity += posePitchImpulse * 1.8f;
                rollVelocity += poseRollImpulse * 1.8f;

                float framePitch = (float) Math.atan2(previousDown.z, previousDown.y);
                float frameRoll = -(float) Math.atan2(previousDown.x, previousDown.y);
                // Only when both frame angles are under 1 radian does the pendant take the full
                // frame rotation as an offset, so it lags the body, plus a velocity impulse
                // opposite to the cloak's.
                if (Math.abs(framePitch) < 1.0f && Math.abs(frameRoll) < 1.0f) {
                    pendantPitch += framePitch;
                    pendantRoll += frameRoll;
                    pendantPitchVelocity -= posePitchImpulse * 1.2f;
                    pendantRollVelocity -= poseRollImpulse * 1.2f;
                }
            }
            lastBodyPose.set(bodyPose);

            class_243 delta;
            // After a carrier switch this frame's movement delta is zero and the pendant smoothing
            // restarts, so the jump between carriers does not show up as velocity.
            if (carrierChanged) {
                lastMotionPos = motionPos;
                motionCarrierId = newMotionCarrierId;
                lastYaw = entity.method_43078();
                rollVelocity = yawVelocity = pitchVelocity = pendantRollVelocity = pendantPitchVelocity = pendantYawRate = 0.0f;
                pendantStrafe = pendantForward = 0.0f;
                delta = class_243.field_1353;
            } else {
                delta = motionPos.method_1020(lastMotionPos);
                lastMotionPos = motionPos;
            }
            // The 1e-4 floor bounds invDt at 10000, and world velocities are clamped to ±12 units
            // per second.
            float invDt = 1.0f / Math.max(frameDt, 1.0e-4f);
            float worldVx = clamp((float) delta.field_1352 * invDt, -12.0f, 12.0f);
            float worldVz = clamp((float) delta.field_1350 * invDt, -12.0f, 12.0f);
            float bodyYaw = entity.method_43078();
            float yawRadians = (float) Math.toRadians(bodyYaw);
            float sinYaw = (float) Math.sin(yawRadians);
            float cosYaw = (float) Math.cos(yawRadians);
            // Rotates world x/z velocity by body yaw: at yaw 0, strafe = vx and forward = vz; at
            // 90°, strafe = vz and forward = -vx.
            float strafe = worldVx * cosYaw + worldVz * sinYaw;
            float forward = worldVx * (-sinYaw) + worldVz * cosYaw;
            // Degrees per second: a change from 350 to 10 wraps to +20, which becomes 400 deg/s
            // over 0.05 s.
            float yawRate = wrapDegrees(bodyYaw - lastYaw) * invDt;
            lastYaw = bodyYaw;

            boolean outdoors = CloakPhysics.sampleWindBody(entity, sinYaw, cosYaw, skyPos, windSample);
            // Exponential smoothing that does not depend on frame rate, with rate 4.5 when
            // sampleWindBody returns true and 9 otherwise; at 0.05 s outdoors the factor is 1 -
            // exp(-0.225), about 0.20.
            float windResponse = 1.0f - (float) Math.exp(-frameDt * (outdoors ? 4.5f : 9.0f));
            windX += (windSample.x - windX) * windResponse;
            windZ += (windSample.y - windZ) * windResponse;

            // Targets mix gravity tilt, movement, turning and wind; for example, a forward speed
            // of 4 alone adds 0.3 to the pitch target before the -0.28..0.95 clamp.
            float targetPitch = clamp(gravityPitch * 0.82f + forward * 0.075f + windZ * 0.09f, -0.28f, 0.95f);
            float targetRoll = clamp(gravityRoll * 0.78f - strafe * 0.04f - yawRate * 0.00085f + windX * 0.06f, -0.58f, 0.58f);
            float targetYaw = clamp(-strafe * 0.026f - yawRate * 0.00055f + windX * 0.038f, -0.34f, 0.34f);
            // Forward 5 with no strafe, turning or wind gives a target of 0.6; activity then eases
            // toward it at rate 4 per second.
            float targetActivity = clamp((Math.abs(forward) + Math.abs(strafe)) * 0.12f
                    + Math.abs(yawRate) * 0.002f + (float) Math.sqrt(windX * windX + windZ * windZ) * 0.2f, 0.0f, 1.0f);
            activity += (targetActivity - activity) * (1.0f - (float) Math.exp(-frameDt * 4.0f));

            time += frameDt;
            int steps = Math.max(1, Math.min(8, (int) Math.ceil(frameDt / SUBSTEP)));
            float dt = frameDt / steps;
            for (int step = 0; step < steps; step++) {
                // Semi-implicit Euler damped springs: velocity updates first and the angle then
                // uses the new velocity, which stays stable at these step sizes.
                pitchVelocity += ((targetPitch - pitch) * 27.0f - pitchVelocity * 8.2f) * dt;
                yawVelocity += ((targetYaw - yaw) * 25.0f - yawVelocity * 7.8f) * dt;
                rollVelocity += ((targetRoll - roll) * 26.0f - rollVelocity * 8.0f) * dt;
                pitch += pitchVelocity * dt;
                yaw += yawVelocity * dt;
                roll += rollVelocity * dt;
            }
            // Final clamps bound the angles and velocities even if the springs overshoot.
            pitch = clamp(pitch, -0.34f, 1.02f);
            yaw = clamp(yaw, -0.42f, 0.42f);
            roll = clamp(roll, -0.66f, 0.66f);
            pitchVelocity = clamp(pitchVelocity, -4.0f, 4.0f);
            yawVelocity = clamp(yawVelocity, -4.0f, 4.0f);
            rollVelocity = clamp(rollVelocity, -4.0f, 4.0f);
            updatePendant(frameDt, steps, dt, gravityPitch, gravityRoll, forward, strafe, yawRate);
        }

        private void updatePendant(float frameDt, int steps, float dt, float gravityPitch, float gravityRoll,
                                   float forward, float strafe, float yawRate) {
            // Smoothing factor: frameDt 0.0167 gives 1 - exp(-0.3), about 0.26.
            float smooth = 1.0f - (float) Math.exp(-frameDt * 18.0f);
            float newForward = pendantForward + (forward - pendantForward) * smooth;
            float newStrafe = pendantStrafe + (strafe - pendantStrafe) * smooth;
            // Yaw rate is clamped to ±720 deg/s before smoothing, which limits the turn kick.
            float newYawRate = pendantYawRate + (clamp(yawRate, -720.0f, 720.0f) - pendantYawRate) * smooth;

            // Changes in smoothed movement and turn rate kick the pendant.
            pendantPitchVelocity += (newForward - pendantForward) * 0.45f;
            // The old smoothed values are still in the fields here, so the kick is exactly this
            // frame's change in the smoothed values.
            pendantRollVelocity += (newStrafe - pendantStrafe) * 0.45f - (newYawRate - pendantYawRate) * 0.002f;
            pendantForward = newForward;
            pendantStrafe = newStrafe;
            pendantYawRate = newYawRate;

            // Pitch target sits between the forward stop and the chest stop; roll is limited to
            // ±0.85.
            float targetPitch = clamp(gravityPitch + forward * 0.03f + windZ * 0.05f,
                    PENDANT_FORWARD_LIMIT, PENDANT_CHEST_LIMIT);
            float targetRoll = clamp(gravityRoll + strafe * 0.02f + windX * 0.04f,
                    -PENDANT_ROLL_LIMIT, PENDANT_ROLL_LIMIT);
            for (int step = 0; step < steps; step++) {
                pendantPitchVelocity += ((targetPitch - pendantPitch) * PENDANT_STIFFNESS
                        - pendantPitchVelocity * PENDANT_DAMPING) * dt;
                pendantRollVelocity += ((targetRoll - pendantRoll) * PENDANT_STIFFNESS
                        - pendantRollVelocity * PENDANT_DAMPING) * dt;
                pendantPitch += pendantPitchVelocity * dt;
                pendantRoll += pendantRollVelocity * dt;
                // The chest stops the pendant with a small bounce.
                if (pendantPitch > PENDANT_CHEST_LIMIT) {
                    // Velocity into the chest is reversed at 20%; moving away from it is left
                    // alone.
                    pendantPitch = PENDANT_CHEST_LIMIT;
                    if (pendantPitchVelocity > 0.0f) pendantPitchVelocity *= -0.2f;
                } else if (pendantPitch < PENDANT_FORWARD_LIMIT) {
                    // The forward stop absorbs motion completely and does not bounce.
                    pendantPitch = PENDANT_FORWARD_LIMIT;
                    if (pendantPitchVelocity < 0.0f) pendantPitchVelocity = 0.0f;
                }
                if (Math.abs(pendantRoll) > PENDANT_ROLL_LIMIT) {
                    // Roll is clamped to the limit, and velocity is zeroed only while it still
                    // points further outward.
                    pendantRoll = Math.copySign(PENDANT_ROLL_LIMIT, pendantRoll);
                    if (pendantRoll * pendantRollVelocity > 0.0f) pendantRollVelocity = 0.0f;
                }
            }
            // Clamped once after all substeps so that the per-frame kicks cannot build up without
            // bound.
            pendantPitchVelocity = clamp(pendantPitchVelocity, -8.0f, 8.0f);
            pendantRollVelocity = clamp(pendantRollVelocity, -8.0f, 8.0f);
        }

        /**
         * Puts the State back to rest, with every angle, velocity, wind and smoothing value at
         * zero, and records the current pose, position, carrier and yaw as the baseline for the
         * next frame.
         */
        private void reset(class_1309 entity, Layout newLayout, Matrix4f bodyPose, long now, class_243 motionPos,
                           UUID newMotionCarrierId) {
            layout = newLayout;
            lastBodyPose.set(bodyPose);
            lastMotionPos = motionPos;
            motionCarrierId = newMotionCarrierId;
            lastYaw = entity.method_43078();
            lastNs = now;
            // time restarts from field_6012 divided by 20 rather than from zero.
            time = entity.field_6012 / 20.0f;
            windZ = windX = roll = yaw = pitch = rollVelocity = yawVelocity = pitchVelocity = activity = 0.0f;
            pendantPitch = pendantRoll = pendantPitchVelocity = pendantRollVelocity = pendantYawRate = 0.0f;
            pendantForward = pendantStrafe = 0.0f;
            initialized = true;
        }

        void renderCape(class_1309 entity, class_2960 modelId, CompiledModel model,
                        class_4587 matrices, class_4588 vc, int light, int overlay, int color) {
            // Position and normal matrices from method_23760 are read once and shared by every
            // emitted vertex.
            var positionMatrix = matrices.method_23760().method_23761();
            var normalMatrix = matrices.method_23760().method_23762();
            // Surface pieces follow sampled surface frames point by point; the other pieces move
            // as rigid blocks with a small twitch.
            for (var piece : layout.capePieces) {
                if (piece.surface) renderSurfacePiece(entity, modelId, model, piece, positionMatrix, normalMatrix, vc, light, overlay, color);
                else renderRigidPiece(entity, modelId, model, piece, positionMatrix, normalMatrix, vc, light, overlay, color);
            }
        }

        private void renderSurfacePiece(class_1309 entity, class_2960 modelId, CompiledModel model,
                                        CapePiece piece, Matrix4f positionMatrix, Matrix3f normalMatrix,
                                        class_4588 vc, int light, int overlay, int color) {
            for (var quad : piece.quads) {
                // Small quads follow the surface as-is; large ones are tessellated into a grid.
                if (quad.area < piece.maxQuadArea * 0.45f) {
                    // If any corner's surface sample fails, the quad is dropped rather than drawn
                    // half-deformed.
                    if (fillSurfaceQuad(entity, modelId, model, quad))
                        emitQuad(quad, positionMatrix, normalMatrix, vc, light, overlay, color);
                    continue;
                }
                // The whole grid is dropped if any of its 135 samples fails.
                if (!fillSurfaceGrid(entity, modelId, model, quad)) continue;
                for (int row = 0; row < SURFACE_ROWS; row++) {
                    for (int col = 0; col < SURFACE_COLS; col++) {
                        // Cell corners run (col,row), (col,row+1), (col+1,row+1), (col+1,row),
                        // which interpolate maps to bind vertices 0, 1, 2, 3, so the winding and
                        // normalSign stay valid.
                        int i00 = surfaceIndex(col, row);
                        int i01 = surfaceIndex(col, row + 1);
                        int i11 = surfaceIndex(col + 1, row + 1);
                        int i10 = surfaceIndex(col + 1, row);
                        emitQuad(surfacePositions[i00], surfacePositions[i01], surfacePositions[i11], surfacePositions[i10],
                                surfaceU[i00], surfaceV[i00], surfaceU[i01], surfaceV[i01],
                                surfaceU[i11], surfaceV[i11], surfaceU[i10], surfaceV[i10],
                                quad.normalSign, positionMatrix, normalMatrix, vc, light, overlay, color);
                    }
                }
            }
        }

        private boolean fillSurfaceGrid(class_1309 entity, class_2960 modelId, CompiledModel model, CapeQuad quad) {
            for (int row = 0; row <= SURFACE_ROWS; row++) {
                // t runs 0..1 down the rows and s 0..1 across the columns, end points included.
                float t = row / (float) SURFACE_ROWS;
                for (int col = 0; col <= SURFACE_COLS; col++) {
                    float s = col / (float) SURFACE_COLS;
                    int index = surfaceIndex(col, row);
                    interpolate(quad, s, t, bindPoint, index, surfaceU, surfaceV);
                    if (!deformSurfacePoint(entity, modelId, model, bindPoint, surfacePositions[index])) return false;
                }
            }
            return true;
        }

        private boolean fillSurfaceQuad(class_1309 entity, class_2960 modelId, CompiledModel model, CapeQuad quad) {
            for (int i = 0; i < 4; i++) {
                var vertex = quad.vertices[i];
                bindPoint.set(vertex.x, vertex.y, vertex.z);
                quadU[i] = vertex.u;
                quadV[i] = vertex.v;
                if (!deformSurfacePoint(entity, modelId, model, bindPoint, quadPositions[i])) return false;
            }
            return true;
        }

        private void renderRigidPiece(class_1309 entity, class_2960 modelId, CompiledModel model,
                                      CapePiece piece, Matrix4f positionMatrix, Matrix3f normalMatrix,
                                      class_4588 vc, int light, int overlay, int color) {
            // The whole piece is skipped when the surface cannot be sampled at its anchor.
            if (!CloakPhysics.sampleSurface(entity, modelId, model, piece.anchorX, piece.anchorY, surfaceSample)) return;
            mapSurfaceOffset(piece.anchorX, piece.anchorY, piece.anchorZ, dynamicAnchor);
            var motion = layout.motions[piece.boneIndex];
            // Waves are the same ones apply computes for bones, but with much smaller amplitudes.
            float wave = (float) Math.sin(time * motion.speed + motion.phase);
            float secondWave = (float) Math.sin(time * (motion.speed * 0.63f + 1.1f)
                    + motion.phase * 1.73f);
            // Rare short pulse gated from a slow wave, with a per-piece direction.
            float pulseWave = (float) Math.sin(time * (0.72f + motion.speed * 0.035f)
                    + motion.phase * 2.31f);
            // The pulse fires only while pulseWave is above 0.82: 0.91 gives a gate of 0.5 and a
            // pulse of 0.25 in the piece's direction, while anything below 0.82 gives 0.
            float pulseGate = clamp((pulseWave - 0.82f) / 0.18f, 0.0f, 1.0f);
            float pulse = pulseGate * pulseGate * motion.direction;
            float flutter = (0.002f + activity * 0.006f) * wave;
            float localPitch = flutter + pulse * 0.008f + motion.depth * activity * 0.003f;
            float localYaw = secondWave * (0.0015f + activity * 0.0035f);
            float localRoll = motion.side * flutter * 0.4f + secondWave * activity * 0.0025f;
            // Twitch axes are the current surface normal and tangents, so the twitch stays aligned
            // with the deformed cape.
            twitchRotation.identity()
                    .rotateAxis(localRoll, surfaceSample.normal.x, surfaceSample.normal.y, surfaceSample.normal.z)
                    .rotateAxis(localYaw, surfaceSample.tangentY.x, surfaceSample.tangentY.y, surfaceSample.tangentY.z)
                    .rotateAxis(localPitch, surfaceSample.tangentX.x, surfaceSample.tangentX.y, surfaceSample.tangentX.z);

            for (var quad : piece.quads) {
                for (int i = 0; i < 4; i++) {
                    var vertex = quad.vertices[i];
                    // Offsets are taken from the anchor, so the whole piece turns about its anchor
                    // point.
                    mapRigidOffset(vertex.x - piece.anchorX, vertex.y - piece.anchorY, vertex.z - piece.anchorZ, quadPositions[i]);
                    quadU[i] = vertex.u;
                    quadV[i] = vertex.v;
                }
                emitQuad(quad, positionMatrix, normalMatrix, vc, light, overlay, color);
            }
        }

        private boolean deformSurfacePoint(class_1309 entity, class_2960 modelId, CompiledModel model,
                                           Vector3f bind, Vector3f out) {
            // Returns false without touching out when sampling fails, which lets callers drop the
            // quad.
            if (!CloakPhysics.sampleSurface(entity, modelId, model, bind.x, bind.y, surfaceSample)) return false;
            mapSurfaceOffset(bind.x, bind.y, bind.z, out);
            return true;
        }

        /**
         * Projects the offset from the rest sample point onto the rest frame, then rebuilds it on
         * the current frame; a point 0.1 along the rest normal ends up 0.1 along the current
         * normal from the sampled position.
         */
        private void mapSurfaceOffset(float x, float y, float z, Vector3f out) {
            float dx = x - surfaceSample.restPosition.x;
            float dy = y - surfaceSample.restPosition.y;
            float dz = z - surfaceSample.restPosition.z;
            float localX = dx * surfaceSample.restTangentX.x + dy * surfaceSample.restTangentX.y
                    + dz * surfaceSample.restTangentX.z;
            float localY = dx * surfaceSample.restTangentY.x + dy * surfaceSample.restTangentY.y
                    + dz * surfaceSample.restTangentY.z;
            float localZ = dx * surfaceSample.restNormal.x + dy * surfaceSample.restNormal.y
                    + dz * surfaceSample.restNormal.z;
            out.set(surfaceSample.position)
                    .fma(localX, surfaceSample.tangentX)
                    .fma(localY, surfaceSample.tangentY)
                    .fma(localZ, surfaceSample.normal);
        }

        /**
         * Same projection as mapSurfaceOffset, but relative to the piece anchor, rotated by
         * twitchRotation, and added to dynamicAnchor, so every vertex of the piece uses one frame.
         */
        private void mapRigidOffset(float dx, float dy, float dz, Vector3f out) {
            float localX = dx * surfaceSample.restTangentX.x + dy * surfaceSample.restTangentX.y
                    + dz * surfaceSample.restTangentX.z;
            float localY = dx * surfaceSample.restTangentY.x + dy * surfaceSample.restTangentY.y
                    + dz * surfaceSample.restTangentY.z;
            float localZ = dx * surfaceSample.restNormal.x + dy * surfaceSample.restNormal.y
                    + dz * surfaceSample.restNormal.z;
            relativePoint.set(surfaceSample.tangentX).mul(localX)
                    .fma(localY, surfaceSample.tangentY).fma(localZ, surfaceSample.normal);
            twitchRotation.transform(relativePoint);
            out.set(dynamicAnchor).add(relativePoint);
        }

        /**
         * Bilinear weights that always sum to 1; at s = t = 0.5 each weight is 0.25, giving the
         * average of the four corners for position and UV.
         */
        private static void interpolate(CapeQuad q, float s, float t, Vector3f out,
                                        int index, float[] uOut, float[] vOut) {
            float w0 = (1.0f - s) * (1.0f - t);
            float w1 = (1.0f - s) * t;
            float w2 = s * t;
            float w3 = s * (1.0f - t);
            var a = q.vertices[0];
            var b = q.vertices[1];
            var c = q.vertices[2];
            var d = q.vertices[3];
            out.set(a.x * w0 + b.x * w1 + c.x * w2 + d.x * w3,
                    a.y * w0 + b.y * w1 + c.y * w2 + d.y * w3,
                    a.z * w0 + b.z * w1 + c.z * w2 + d.z * w3);
            uOut[index] = a.u * w0 + b.u * w1 + c.u * w2 + d.u * w3;
            vOut[index] = a.v * w0 + b.v * w1 + c.v * w2 + d.v * w3;
        }

        /**
         * Emits the four quadPositions and quadU/quadV slots, which must be filled first.
         */
        private void emitQuad(CapeQuad q, Matrix4f positionMatrix, Matrix3f normalMatrix,
                              class_4588 vc, int light, int overlay, int color) {
            emitQuad(quadPositions[0], quadPositions[1], quadPositions[2], quadPositions[3],
                    quadU[0], quadV[0], quadU[1], quadV[1], quadU[2], quadV[2], quadU[3], quadV[3],
                    q.normalSign, positionMatrix, normalMatrix, vc, light, overlay, color);
        }

        private void emitQuad(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                              float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                              float normalSign, Matrix4f positionMatrix, Matrix3f normalMatrix,
                              class_4588 vc, int light, int overlay, int color) {
            // The normal is rebuilt from the deformed positions so lighting follows the bend; a
            // near-degenerate quad, with a cross product length squared under 1e-12, is not
            // emitted.
            edgeA.set(p1).sub(p0);
            edgeB.set(p3).sub(p0);
            edgeA.cross(edgeB, localNormal).mul(normalSign);
            if (localNormal.lengthSquared() < 1.0e-12f) return;
            localNormal.normalize();
            // renderNormal is computed once per quad and shared by its four vertices in emit.
            normalMatrix.transform(localNormal, renderNormal).normalize();
            emit(p0, u0, v0, positionMatrix, vc, light, overlay, color);
            emit(p1, u1, v1, positionMatrix, vc, light, overlay, color);
            emit(p2, u2, v2, positionMatrix, vc, light, overlay, color);
            emit(p3, u3, v3, positionMatrix, vc, light, overlay, color);
        }

        private void emit(Vector3f point, float u, float v, Matrix4f positionMatrix,
                          class_4588 vc, int light, int overlay, int color) {
            // Only the position goes through positionMatrix here; the chained calls take color, u
            // and v, overlay, light and renderNormal in that order.
            positionMatrix.transformPosition(point, renderPosition);
            vc.method_22912(renderPosition.x, renderPosition.y, renderPosition.z)
                    .method_39415(color).method_22913(u, v).method_22922(overlay).method_60803(light)
                    .method_22914(renderNormal.x, renderNormal.y, renderNormal.z);
        }

        private static int surfaceIndex(int col, int row) {
            // Row-major with 9 slots per row: col 8, row 14 gives 14*9 + 8 = 134, the last slot.
            return row * (SURFACE_COLS + 1) + col;
        }

        @Override
        public void apply(@NotNull CompiledModel model, int boneIndex,
                          @NotNull CompiledModel.CompiledBone bone, @NotNull class_4587 matrices) {
            // Ignores indices outside motions and bones left without a Motion.
            if (boneIndex < 0 || boneIndex >= layout.motions.length) return;
            var motion = layout.motions[boneIndex];
            if (motion == null) return;
            if (motion.kind == PENDANT) {
                // Skips the push when the pendant is at rest, since the rotation would be
                // identity.
                if (Math.abs(pendantPitch) + Math.abs(pendantRoll) < 1.0e-6f) return;
                // rotationZYX takes Z, Y, X angles: roll about Z and pitch about X, with no yaw.
                matrices.method_22907(renderRotation.identity().rotationZYX(pendantRoll, 0.0f, pendantPitch));
                return;
            }
            float wave = (float) Math.sin(time * motion.speed + motion.phase);
            float secondWave = (float) Math.sin(time * (motion.speed * 0.63f + 1.1f)
                    + motion.phase * 1.73f);
            float pulseWave = (float) Math.sin(time * (0.72f + motion.speed * 0.035f)
                    + motion.phase * 2.31f);
            float pulseGate = clamp((pulseWave - 0.82f) / 0.18f, 0.0f, 1.0f);
            float pulse = pulseGate * pulseGate * motion.direction;
            float flutter, localPitch, localYaw, localRoll;
            if (motion.kind == CAPE) {
                // Cape bones keep their bind pose; the cape moves through renderCape.
                return;
            } else if (motion.kind == HEAD) {
                // Head feathers take up to 8% of the cloak angles plus a flutter several times
                // larger than the arm flutter.
                flutter = (0.012f + activity * 0.026f) * wave;
                localPitch = pitch * 0.08f + flutter + pulse * 0.05f;
                localYaw = yaw * 0.06f + secondWave * (0.009f + activity * 0.015f);
                localRoll = roll * 0.07f + motion.side * flutter * 0.55f;
            } else {
                flutter = (0.0035f + activity * 0.0075f) * wave;
                localPitch = pitch * 0.01f + flutter + pulse * 0.01f;
                localYaw = yaw * 0.008f + secondWave * (0.0025f + activity * 0.0035f);
                localRoll = roll * 0.008f + motion.side * flutter * 0.4f;
                // Push arm feathers radially away from the arm centre before rotating.
                float armCenterX = bone.target() == AttachmentTarget.RIGHT_ARM ? -1.0f : 1.0f;
                // Right-arm pivot x -3 with z 0 gives radial (-2, 0), length 2 and clearance
                // clamp(0.75, 0.55, 0.9) = 0.75 pixels, so the bone moves 0.75/16 toward -x.
                float radialX = bone.pivot().x - armCenterX;
                float radialZ = bone.pivot().z;
                float radialLength = (float) Math.sqrt(radialX * radialX + radialZ * radialZ);
                if (radialLength > 1.0e-4f) {
                    float clearancePixels = clamp(2.75f - radialLength, 0.55f, 0.9f);
                    float clearance = clearancePixels / 16.0f;
                    matrices.method_46416(radialX / radialLength * clearance, 0.0f,
                            radialZ / radialLength * clearance);
                }
            }
            // No rotation is pushed when all three angles are effectively zero.
            if (Math.abs(localPitch) + Math.abs(localYaw) + Math.abs(localRoll) < 1.0e-6f) return;
            matrices.method_22907(renderRotation.identity().rotationZYX(localRoll, localYaw, localPitch));
        }

        @Override
        public boolean skipCubes(@NotNull CompiledModel model, int boneIndex, @NotNull CompiledModel.CompiledBone bone) {
            // While renderCape draws the deformed cape, the cape bones' own cubes are skipped so
            // the cape is not drawn twice.
            return dynamicCape && bone.name().startsWith("feather_cape_");
        }
    }
}
