package com.velradex.equipmentlib.client.model.render;

import com.google.common.collect.MapMaker;
import com.velradex.equipmentlib.client.cloak.CloakPhysics;
import com.velradex.equipmentlib.client.mixins.render.accessors.ModelPartAccessor;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;
import com.velradex.equipmentlib.client.model.compiled.FlatExtruder;
import com.velradex.equipmentlib.client.model.pose.AnimationPose;
import com.velradex.equipmentlib.client.model.registry.SkinLayerModelCache;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.SetableSupplier;
import dev.kosmx.playerAnim.impl.IMutableModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders a {@link CompiledModel} into vertex consumers, optionally following
 * the kosmx player-animation bend. The bend API is probed via Class.forName so
 * rendering falls back to rigid parts when playerAnim is not on the classpath.
 */
public final class CompiledModelRenderer {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(CompiledModelRenderer.class);

    /** |bend amount| at or below this is treated as "no bend". */
    private static final float BEND_AMOUNT_EPSILON = 0.0001f;

    /**
     * Availability of the kosmx bend API, probed once at class load via
     * {@link Class#forName}. When {@code false}, no bend snapshot is taken so
     * the kosmx classes are never touched.
     */
    private static final boolean PLAYER_ANIM_AVAILABLE = checkPlayerAnim();

    private static boolean checkPlayerAnim() {
        try {
            // Only ClassNotFoundException counts as absent. Both classes must be present for
            // bending to be enabled.
            Class.forName("dev.kosmx.playerAnim.impl.IMutableModel");
            Class.forName("dev.kosmx.playerAnim.impl.animation.IBendHelper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The class has only static methods and is never instantiated.
     */
    private CompiledModelRenderer() {
    }

    /**
     * Overload without an animation pose.
     */
    public static void renderInPartFrame(@NotNull CompiledModel model,
                                         @NotNull AttachmentTarget target,
                                         @NotNull class_4587 matrices,
                                         @NotNull class_4588 vc,
                                         int light, int overlay, int color,
                                         @Nullable class_572<?> base) {
        renderInPartFrame(model, target, matrices, vc, light, overlay, color, base, null);
    }

    /**
     * Render the bones whose part-frame ({@code AttachmentTarget}) matches
     * {@code target}. Each bone whose parent is not in the same part-frame
     * starts its own tree walk from the current matrix.
     *
     * <p>When {@code base} is given and playerAnim is available, a bend
     * snapshot is taken from it so bendable bones follow the player's bend.</p>
     */
    public static void renderInPartFrame(@NotNull CompiledModel model,
                                         @NotNull AttachmentTarget target,
                                         @NotNull class_4587 matrices,
                                         @NotNull class_4588 vc,
                                         int light, int overlay, int color,
                                         @Nullable class_572<?> base,
                                         @Nullable AnimationPose pose) {
        // The availability flag is checked before BendBridge is used, so the kosmx calls are
        // reached only when the probe passed.
        BendSnapshot bend = base != null && PLAYER_ANIM_AVAILABLE ? BendBridge.snapshot(base) : null;
        renderInPartFrameWithBend(model, target, matrices, vc, light,
                overlay, color, bend, pose);
    }

    /**
     * Render with a pre-built {@link BendSnapshot}, for callers that already
     * captured the snapshot earlier in the same render pass.
     *
     * @param bend snapshot from a previous {@link #snapshotBend} call;
     *             {@code null} skips bending entirely
     */
    public static void renderInPartFrameWithBend(@NotNull CompiledModel model,
                                                 @NotNull AttachmentTarget target,
                                                 @NotNull class_4587 matrices,
                                                 @NotNull class_4588 vc,
                                                 int light, int overlay, int color,
                                                 @Nullable BendSnapshot bend,
                                                 @Nullable AnimationPose pose) {
        renderInPartFrameWithBend(model, target, matrices, vc, light, overlay, color, bend, pose, false, null);
    }

    /**
     * Per-bone hook of the bone walk: {@link #apply} runs after the bone's own pose, and the cubes
     * of bones it names in {@link #skipCubes} are not drawn.
     */
    public interface BoneTransform {
        void apply(@NotNull CompiledModel model, int boneIndex,
                   @NotNull CompiledModel.CompiledBone bone, @NotNull class_4587 matrices);

        boolean skipCubes(@NotNull CompiledModel model, int boneIndex, @NotNull CompiledModel.CompiledBone bone);
    }

    /**
     * As above; with {@code clothActive} the cloth bones' cubes are skipped, since
     * {@link CloakPhysics#render} draws them right after.
     */
    public static void renderInPartFrameWithBend(@NotNull CompiledModel model,
                                                 @NotNull AttachmentTarget target,
                                                 @NotNull class_4587 matrices,
                                                 @NotNull class_4588 vc,
                                                 int light, int overlay, int color,
                                                 @Nullable BendSnapshot bend,
                                                 @Nullable AnimationPose pose,
                                                 boolean clothActive,
                                                 @Nullable BoneTransform transform) {
        List<CompiledModel.CompiledBone> bones = model.bones();
        for (int i = 0; i < bones.size(); i++) {
            var b = bones.get(i);
            if (b.target() != target) continue;
            int pi = model.parentIndex(i);
            // An index outside the list counts as no parent. A child whose parent sits in another
            // part-frame starts its own walk here with a parent pivot of zero, so it is placed by
            // its full pivot from the current matrix.
            if (pi >= 0 && pi < bones.size() && bones.get(pi).target() == target) {
                continue; // child whose parent shares the part-frame; render via parent recursion
            }
            renderBoneTree(model, i, matrices, vc, light, overlay, color, bend, pose, 0f, 0f, 0f,
                    clothActive, transform, target);
        }
    }

    /**
     * Whole-model walk: every root bone is walked, with no part-frame
     * filter and no bend.
     */
    public static void renderWholeModel(@NotNull CompiledModel model,
                                        @NotNull class_4587 matrices,
                                        @NotNull class_4588 vc,
                                        int light, int overlay, int color,
                                        @Nullable AnimationPose pose) {
        List<CompiledModel.CompiledBone> bones = model.bones();
        for (int i = 0; i < bones.size(); i++) {
            // Only bones with parent index -1 start a walk. Every other bone is reached through
            // its parent's recursion.
            if (model.parentIndex(i) != -1) continue;
            renderBoneTree(model, i, matrices, vc, light, overlay, color, null, pose, 0f, 0f, 0f, false, null, null);
        }
    }

    /**
     * Recursive walker: translates by the bone's pivot relative to its
     * parent's pivot, applies the bone rotation and, when present, the pose's
     * position / rotation / scale for this bone, then renders the bone's cubes
     * and recurses into its children.
     *
     * <p>{@code parentPivotX/Y/Z} is the parent bone's pivot (0,0,0 for
     * roots), so children only move by their delta from the parent.</p>
     */
    private static void renderBoneTree(@NotNull CompiledModel model, int idx,
                                       @NotNull class_4587 matrices,
                                       @NotNull class_4588 vc,
                                       int light, int overlay, int color,
                                       @Nullable BendSnapshot bend,
                                       @Nullable AnimationPose pose,
                                       float parentPivotX, float parentPivotY, float parentPivotZ,
                                       boolean clothActive, @Nullable BoneTransform transform,
                                       @Nullable AttachmentTarget partFrame) {
        List<CompiledModel.CompiledBone> bones = model.bones();
        var bone = bones.get(idx);

        // Paired with the pop in finally, so a bone that throws still leaves the matrix stack
        // balanced. The catch below skips only that bone's subtree, and its siblings still render.
        matrices.method_22903();
        try {
            // Child bones only move by their pivot delta from the parent.
            float tx = bone.pivot().x - parentPivotX;
            float ty = bone.pivot().y - parentPivotY;
            float tz = bone.pivot().z - parentPivotZ;
            if (tx != 0f || ty != 0f || tz != 0f) {
                // Pivots are in 1/16 block units. Example: pivot y 12 under a parent at y 24 moves
                // by -12 / 16 = -0.75 blocks.
                matrices.method_46416(tx / 16f, ty / 16f, tz / 16f);
            }
            if (bone.hasRotation()) {
                // The bone rotation is passed straight to rotationZYX, so it must already be in
                // radians. Head-display angles, by contrast, are converted from degrees.
                matrices.method_22907(ROT_QUAT_TL.get().identity()
                        .rotationZYX(bone.rotation().z, bone.rotation().y, bone.rotation().x));
            }
            var bonePose = pose != null ? pose.bones().get(bone.name()) : null;
            if (bonePose != null) {
                // The pose steps come after the bone rotation, so pose position and rotation act
                // in the rotated bone frame. The pose scale also scales every child.
                if (bonePose.hasPosition()) {
                    matrices.method_46416(
                            bonePose.position().x / 16f,
                            bonePose.position().y / 16f,
                            bonePose.position().z / 16f);
                }
                if (bonePose.hasRotation()) {
                    matrices.method_22907(ROT_QUAT_TL.get().identity()
                            .rotationZYX(bonePose.rotation().z, bonePose.rotation().y, bonePose.rotation().x));
                }
                if (bonePose.hasScale()) {
                    matrices.method_22905(bonePose.scale().x, bonePose.scale().y, bonePose.scale().z);
                }
            }
            if (transform != null) transform.apply(model, idx, bone, matrices);

            // Every cube and every quad inside this bone share the same
            // boneMatrix/boneNormal.
            Matrix4f boneMatrix = matrices.method_23760().method_23761();
            Matrix3f boneNormal = matrices.method_23760().method_23762();

            // Bend shear for this bone, or {@code null} when:
            //   - no bend is active for this part
            //   - the bone has {@code bendable=false}
            //   - the bone has no {@code bendDir}
            BendShear shear = buildShear(bone, bend);

            // Cubes are emitted before the child loop below because the children call buildShear,
            // which overwrites the shared shear instance this loop still reads.
            boolean skip = (clothActive && CloakPhysics.isClothBone(bone))
                    || (transform != null && transform.skipCubes(model, idx, bone));
            for (var cube : skip ? List.<CompiledModel.CompiledCube>of() : bone.cubes()) {
                renderCube(cube, vc, light, overlay, color, boneMatrix, boneNormal, shear);
            }

            // Children are found by scanning every bone. Each child receives this bone's pivot, so
            // it translates only by its own delta. A part-frame walk leaves a child on another part
            // to that part's own walk.
            for (int j = 0; j < bones.size(); j++) {
                if (model.parentIndex(j) == idx && (partFrame == null || bones.get(j).target() == partFrame)) {
                    renderBoneTree(model, j, matrices, vc, light, overlay, color,
                            bend, pose, bone.pivot().x, bone.pivot().y, bone.pivot().z, clothActive, transform, partFrame);
                }
            }
        } catch (Throwable t) {
            // Log and skip this bone's subtree.
            LOGGER.error("[DaldelinEquip] renderBoneTree failed bone={}", bone.name(), t);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Render every HEAD-targeted bone in the head-display frame:
     * <ol>
     *   <li>Translate down by 0.25</li>
     *   <li>Rotate 180° about Y</li>
     *   <li>Scale by 0.625 with Y and Z flipped</li>
     *   <li>{@link CompiledModel.HeadDisplay}: apply its translation /
     *       rotation / scale when present</li>
     *   <li>Translate by -0.5 on every axis</li>
     * </ol>
     */
    public static void renderHeadDisplay(@NotNull CompiledModel model,
                                         @NotNull class_4587 matrices,
                                         @NotNull class_4588 vc,
                                         int light, int overlay, int color) {
        renderHeadDisplay(model, matrices, vc, light, overlay, color, -1);
    }

    /**
     * Render only the cubes whose texture index is {@code textureIndex}, or
     * all cubes when {@code textureIndex < 0}.
     */
    public static void renderHeadDisplay(@NotNull CompiledModel model,
                                         @NotNull class_4587 matrices,
                                         @NotNull class_4588 vc,
                                         int light, int overlay, int color,
                                         int textureIndex) {
        // A null display means only the fixed steps and the half-block shift apply.
        CompiledModel.HeadDisplay disp = model.headDisplay();
        matrices.method_22903();
        try {
            // 1) down 0.25, turn 180° about Y, shrink with Y and Z flipped.
            matrices.method_46416(0f, -0.25f, 0f);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180f));
            // Flipping two axes keeps the determinant positive, so face winding is unchanged.
            matrices.method_22905(0.625f, -0.625f, -0.625f);

            // 2) Head display transform of the model.
            if (disp != null) {
                matrices.method_46416(disp.tx() / 16f, disp.ty() / 16f, disp.tz() / 16f);
                // Head-display angles are in degrees and applied in XYZ order, unlike bone
                // rotations, which are in radians and applied in ZYX order.
                matrices.method_22907(ROT_QUAT_TL.get().identity().rotationXYZ(
                        (float) Math.toRadians(disp.rx()),
                        (float) Math.toRadians(disp.ry()),
                        (float) Math.toRadians(disp.rz())));
                matrices.method_22905(disp.sx(), disp.sy(), disp.sz());
            }

            // 3) Shift by half a block on every axis.
            matrices.method_46416(-0.5f, -0.5f, -0.5f);

            // 4) Emit HEAD-only cubes.
            Matrix4f m = matrices.method_23760().method_23761();
            Matrix3f nrm = matrices.method_23760().method_23762();
            // Bone hierarchy, bone rotation, pose and bend are all ignored here. Each cube is
            // placed only by its own bone pivot.
            for (var bone : model.bones()) {
                if (bone.target() != AttachmentTarget.HEAD) continue;
                var bp = bone.pivot();
                for (var cube : bone.cubes()) {
                    // A negative textureIndex keeps every cube.
                    if (textureIndex >= 0 && cube.textureIndex() != textureIndex) continue;
                    renderCubeHeadDisplay(cube, vc, light, overlay, color, m, nrm, bp);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("[DaldelinEquip] renderHeadDisplay failed", t);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Fitted skin-layer armor: the target's player-skin cuboid (64x64 layout) grown by
     * {@code dilation}, and its outer-layer cuboid, drawn in the part frame and bent
     * like a bendable bone of that target.
     */
    public static void renderFittedLayer(@NotNull AttachmentTarget target, float dilation,
                                         @NotNull class_4587 matrices, @NotNull class_4588 vc,
                                         int light, int overlay, int color,
                                         @Nullable BendSnapshot bend) {
        if (target == AttachmentTarget.WORLD) return;
        class_591<?> layer = SkinLayerModelCache.get(dilation);
        Matrix4f m = matrices.method_23760().method_23761();
        Matrix3f nrm = matrices.method_23760().method_23762();
        BendShear shear = buildShear(FITTED_BONES.get(target), bend);
        for (class_630 part : List.of(target.resolve(layer), target.resolveOuter(layer))) {
            for (CompiledModel.Quad q : FITTED_QUADS.computeIfAbsent(part, CompiledModelRenderer::cuboidQuads)) {
                renderQuad(q, m, nrm, vc, light, overlay, color, shear,
                        0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f);
            }
        }
    }

    /** Quads of a vanilla part's cuboids, kept per part until the part is dropped. */
    private static final Map<class_630, List<CompiledModel.Quad>> FITTED_QUADS = new MapMaker().weakKeys().makeMap();

    /** A bendable bone at each body part's pivot, bending like the compilers' bones. */
    private static final Map<AttachmentTarget, CompiledModel.CompiledBone> FITTED_BONES = new EnumMap<>(AttachmentTarget.class);

    static {
        for (AttachmentTarget t : AttachmentTarget.values()) {
            if (t == AttachmentTarget.WORLD) continue;
            boolean bendable = t != AttachmentTarget.HEAD;
            // Named like the compilers' anchor bones ("armorRightArm"), so the bend is not a decoration's.
            StringBuilder name = new StringBuilder("armor");
            for (String word : t.name().split("_"))
                name.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
            FITTED_BONES.put(t, new CompiledModel.CompiledBone(name.toString(), t, AttachmentTarget.Role.NONE,
                    bendable, bendable ? (t == AttachmentTarget.BODY ? class_2350.field_11033 : class_2350.field_11036) : null,
                    new Vector3f(), new Vector3f(), List.of()));
        }
    }

    private static List<CompiledModel.Quad> cuboidQuads(class_630 part) {
        List<CompiledModel.Quad> quads = new ArrayList<>();
        for (class_630.class_628 cuboid : ((ModelPartAccessor) (Object) part).equipmentlib$getCuboids()) {
            for (class_630.class_593 side : cuboid.field_3649) {
                CompiledModel.Vertex[] vertices = new CompiledModel.Vertex[side.field_3502.length];
                for (int i = 0; i < vertices.length; i++) {
                    class_630.class_618 v = side.field_3502[i];
                    vertices[i] = new CompiledModel.Vertex(new Vector3f(v.field_3605), v.field_3604, v.field_3603);
                }
                Vector3f normal = new Vector3f(side.field_3505);
                quads.add(new CompiledModel.Quad(vertices, normal, FlatExtruder.nearest(normal)));
            }
        }
        return List.copyOf(quads);
    }

    /** Head-display variant of {@link #renderCube}: places each cube at its
     *  bone pivot and mirrors X and Y into the head-display frame. */
    private static void renderCubeHeadDisplay(CompiledModel.@NotNull CompiledCube cube,
                                              @NotNull class_4588 vc,
                                              int light, int overlay, int color,
                                              @NotNull Matrix4f m, @NotNull Matrix3f nrm,
                                              @NotNull Vector3f bonePivot) {
        float pivX, pivY, pivZ;
        float r00, r01, r02, r10, r11, r12, r20, r21, r22;
        if (cube.hasOwnTransform()) {
            pivX = cube.pivot().x;
            pivY = cube.pivot().y;
            pivZ = cube.pivot().z;
            float rx = cube.rotation().x, ry = cube.rotation().y, rz = cube.rotation().z;
            float cX = (float) Math.cos(rx), sX = (float) Math.sin(rx);
            float cY = (float) Math.cos(ry), sY = (float) Math.sin(ry);
            float cZ = (float) Math.cos(rz), sZ = (float) Math.sin(rz);
            // This is the same Rz·Ry·Rx matrix as in renderCube.
            r00 = cZ * cY;          r01 = cZ * sY * sX - sZ * cX;      r02 = cZ * sY * cX + sZ * sX;
            r10 = sZ * cY;          r11 = sZ * sY * sX + cZ * cX;      r12 = sZ * sY * cX - cZ * sX;
            r20 = -sY;              r21 = cY * sX;                     r22 = cY * cX;
        } else {
            pivX = pivY = pivZ = 0f;
            r00 = 1f; r01 = 0f; r02 = 0f;
            r10 = 0f; r11 = 1f; r12 = 0f;
            r20 = 0f; r21 = 0f; r22 = 1f;
        }

        var sp = SCRATCH_POS_TL.get();
        var sn = SCRATCH_NORM_TL.get();

        for (var q : cube.quads()) {
            if (q == null) continue;
            // Mirror the normal's X and Y to match the vertex mirroring below.
            float qnx = q.normal().x;
            float qny = q.normal().y;
            float qnz = q.normal().z;
            float npx = r00 * qnx + r01 * qny + r02 * qnz;
            float npy = r10 * qnx + r11 * qny + r12 * qnz;
            float npz = r20 * qnx + r21 * qny + r22 * qnz;
            // Negating X and Y matches the vertex mapping below, which mirrors those two axes.
            nrm.transform(-npx, -npy, npz, sn).normalize();

            for (var v : q.vertices()) {
                float vx = v.pos().x, vy = v.pos().y, vz = v.pos().z;
                // Vertex positions are relative to the cube pivot, which is itself relative to the
                // bone pivot.
                float partX = bonePivot.x + pivX + r00 * vx + r01 * vy + r02 * vz;
                float partY = bonePivot.y + pivY + r10 * vx + r11 * vy + r12 * vz;
                float partZ = bonePivot.z + pivZ + r20 * vx + r21 * vy + r22 * vz;
                // (x, y, z) → (8 - x, 24 - y, z + 8).
                float rawX = 8f - partX;
                float rawY = 24f - partY;
                float rawZ = 8f + partZ;
                // Example: part point (0, 24, 0) maps to (8, 0, 8), which is (0.5, 0, 0.5) blocks
                // before the matrix is applied.
                m.transformPosition(rawX / 16f, rawY / 16f, rawZ / 16f, sp);
                emitVertex(vc, sp, sn, v.uvX(), v.uvY(), light, overlay, color);
            }
        }
    }

    /**
     * Builds a {@link BendShear} for one bone + bend snapshot combo.
     * Returns {@code null} when no shear should apply (no bend, bone not
     * bendable, no bend data for the part, bend too small, or no vanilla
     * extents for the part).
     *
     * <p>The shear is centered on the vanilla part extents given by
     * {@link AttachmentTarget}{@code .vanillaCubeBoneLocal()}.</p>
     *
     * <p>The returned instance is thread-local scratch and is overwritten by
     * the next call.</p>
     */
    @Nullable private static BendShear buildShear(CompiledModel.@NotNull CompiledBone bone,
                                                  @Nullable BendSnapshot bend) {
        if (bend == null) return null;
        // Only bendable bones with a bend direction are sheared.
        if (!bone.bendable() || bone.bendDir() == null) return null;

        // Reuse the thread-local scratch for {axis, amount}. HEAD has no bend slot, and a bend
        // object of the wrong type, with a null half or too small to show yields no shear.
        var axisAmt = AXIS_AMT_TL.get();
        if (!bendOf(bend, bone.target(), axisAmt)) return null;
        float bendAxisRad = axisAmt[0];
        float bendValue   = axisAmt[1];

        // Extents of the vanilla part in bone-local space; without them there
        // is no shear.
        if (!bone.target().vanillaCubeBoneLocal(bone.pivot(), EXTENTS_TL.get())) {
            return null;
        }
        // Filled by the call above as min X, Y, Z followed by max X, Y, Z. vertexMin and vertexMax
        // below read it in that layout.
        var ext = EXTENTS_TL.get();
        // Midpoint of the extents. Example: X from -2 to 2 gives centerX 0.
        float centerX = (ext[0] + ext[3]) * 0.5f;
        float centerY = (ext[1] + ext[4]) * 0.5f;
        float centerZ = (ext[2] + ext[5]) * 0.5f;

        var sc = BEND_SCRATCH_TL.get();

        // Bend axis in the XZ plane, turned into the bend direction's frame.
        var axisVec = sc.axisVec.set((float) Math.cos(bendAxisRad), 0f, (float) Math.sin(bendAxisRad));
        // Before this rotation, angle 0 gives +X and pi/2 gives +Z.
        axisVec.rotate(bone.bendDir().method_23224());

        // Bend direction unit vector — map class_2350 to local model axes.
        var dirUnit = directionUnitVec(bone.bendDir(), sc.dirUnit);
        boolean inverted = isBendInverted(bone.bendDir());

        // base-plane passes through the anchored end of the part.
        var vertexMax = sc.vertexMax.set(ext[3], ext[4], ext[5]);
        var vertexMin = sc.vertexMin.set(ext[0], ext[1], ext[2]);
        var out = sc.out;
        out.basePlane.setThrough(dirUnit, inverted ? vertexMax : vertexMin);
        // other-plane passes through the opposite end.
        out.otherPlane.setThrough(dirUnit, inverted ? vertexMin : vertexMax);
        // Signed length of the part along dirUnit, negative for negative-axis directions. Example:
        // dirUnit (0,-1,0) with Y extents 0 to 12 gives -12 - 0 = -12, so halfSize in renderQuad
        // is -6 and only its absolute value is used for size comparisons.
        out.fullSize = dirUnit.dot(vertexMax) - dirUnit.dot(vertexMin);

        // The bend plane contains both the bend direction and the bend axis and passes through the
        // part center. setThrough normalizes the normal, so this vector's length does not matter
        // there.
        var bendNormal = sc.bendNormal.set(dirUnit).cross(axisVec);
        var center = sc.center.set(centerX, centerY, centerZ);
        out.bendPlane.setThrough(bendNormal, center);

        // Half the part's width across the bend plane, used to clamp the
        // bend distance of decoration vertices; unbounded otherwise.
        if (Math.abs(bendNormal.x) > 0.5f) {
            // Uses the raw cross product components: a normal mostly along X takes the X extent,
            // and one mostly along Z takes the Z extent. Example: X extents -2 to 2 give halfWidth
            // 2.
            out.halfWidth = (ext[3] - ext[0]) / 2f;
        } else if (Math.abs(bendNormal.z) > 0.5f) {
            out.halfWidth = (ext[5] - ext[2]) / 2f;
        } else {
            out.halfWidth = Float.MAX_VALUE;
        }

        // Rotation by the bend value around the part center.
        out.matrixHalf.identity().translate(centerX, centerY, centerZ)
                .rotate(bendValue, axisVec)
                .translate(-centerX, -centerY, -centerZ);

        out.centerX = centerX;
        out.centerY = centerY;
        out.centerZ = centerZ;
        out.dirUnit.set(dirUnit);
        out.axisVec.set(axisVec);
        out.bendValue = bendValue;
        out.inverted = inverted;
        out.decor = AttachmentTarget.fromBoneName(bone.name()) == null;
        // The returned object is this thread's shared scratch, so it must be used up before the
        // next buildShear call on the same thread. renderBoneTree finishes this bone's cubes
        // before recursing into children, which build their own shear into the same object.
        return out;
    }

    /**
     * Precomputed plane and rotation data for shearing the vertices of one
     * bone along its bend direction.
     */
    public static final class BendShear {
        // ---- center / direction basis ----
        public float centerX, centerY, centerZ;
        public final Vector3f dirUnit = new Vector3f();
        public final Vector3f axisVec = new Vector3f();

        // ---- planes at both ends of the part and through the bend center ----
        public final Plane basePlane = new Plane();
        public final Plane otherPlane = new Plane();
        public final Plane bendPlane = new Plane();

        // ---- precomputed scalars ----
        public float fullSize;
        public float bendValue;
        public float halfWidth;
        public boolean inverted;
        /** {@code true} for bones that don't name a vanilla part; their bend
         *  distance is clamped to {@code halfWidth} and vertices far from the
         *  center get a scaled rotation. */
        public boolean decor;

        // ---- pre-computed bend rotation around the center ----
        public final Matrix4f matrixHalf = new Matrix4f();

        // ---- accessors used by the inner render loop ----
        public Vector3f dirUnit() { return dirUnit; }
        public Plane basePlane() { return basePlane; }
        public Plane otherPlane() { return otherPlane; }
        public Plane bendPlane() { return bendPlane; }
        public float fullSize() { return fullSize; }
        public float bendValue() { return bendValue; }
        public boolean inverted() { return inverted; }
        public Matrix4f matrixHalf() { return matrixHalf; }
    }

    /** Plane in linear form {@code n·x + d = 0}. */
    public static final class Plane {
        public final Vector3f normal = new Vector3f();
        public float normDistance;

        /**
         * Normalizing makes distanceTo a signed distance in the units of position, and position
         * itself lies at distance 0.
         */
        public void setThrough(@NotNull Vector3f srcNormal, @NotNull Vector3f position) {
            normal.set(srcNormal).normalize();
            normDistance = -normal.dot(position);
        }

        public float distanceTo(@NotNull Vector3f pos) {
            return normal.dot(pos) + normDistance;
        }
    }

    /** Thread-local reusable scratch — populated in {@link #buildShear}. */
    private static final class BendShearScratch {
        final Vector3f axisVec = new Vector3f();
        final Vector3f dirUnit = new Vector3f();
        final Vector3f vertexMax = new Vector3f();
        final Vector3f vertexMin = new Vector3f();
        final Vector3f bendNormal = new Vector3f();
        final Vector3f center = new Vector3f();
        final BendShear out = new BendShear();
    }

    /**
     * Copies the integer direction vector into dst as floats.
     */
    @NotNull private static Vector3f directionUnitVec(@NotNull class_2350 dir, @NotNull Vector3f dst) {
        class_2382 vi = dir.method_10163();
        return dst.set(vi.method_10263(), vi.method_10264(), vi.method_10260());
    }

    private static boolean isBendInverted(@NotNull class_2350 dir) {
        // Directions toward a positive axis anchor the bend at the max corner.
        return dir == class_2350.field_11036
                || dir == class_2350.field_11035
                || dir == class_2350.field_11034;
    }

    /**
     * Six floats for the min then max extents. AXIS_AMT_TL holds {axis, amount}.
     */
    private static final ThreadLocal<float[]> EXTENTS_TL = ThreadLocal.withInitial(() -> new float[6]);
    private static final ThreadLocal<float[]> AXIS_AMT_TL = ThreadLocal.withInitial(() -> new float[2]);
    /** Avoids per-vertex {@code new Vector3f()} in the render hot loop by
     *  reusing a thread-local position scratch. */
    private static final ThreadLocal<Vector3f> SCRATCH_POS_TL = ThreadLocal.withInitial(Vector3f::new);
    private static final ThreadLocal<Vector3f> SCRATCH_NORM_TL = ThreadLocal.withInitial(Vector3f::new);

    private static final ThreadLocal<BendShearScratch> BEND_SCRATCH_TL = ThreadLocal.withInitial(BendShearScratch::new);

    private static void renderCube(CompiledModel.@NotNull CompiledCube cube,
                                   @NotNull class_4588 vc,
                           int light, int overlay, int color,
                           @NotNull Matrix4f boneMatrix, @NotNull Matrix3f boneNormal,
                           @Nullable BendShear shear) {
        // Without its own transform, a cube uses a zero pivot and identity rotation, so its vertex
        // positions are already bone-local.
        float pivX, pivY, pivZ;
        float r00, r01, r02, r10, r11, r12, r20, r21, r22;
        if (cube.hasOwnTransform()) {
            pivX = cube.pivot().x;
            pivY = cube.pivot().y;
            pivZ = cube.pivot().z;

            // Inline ZYX euler rotation: R = Rz(rz) · Ry(ry) · Rx(rx).
            float rx = cube.rotation().x, ry = cube.rotation().y, rz = cube.rotation().z;
            float cX = (float) Math.cos(rx), sX = (float) Math.sin(rx);
            float cY = (float) Math.cos(ry), sY = (float) Math.sin(ry);
            float cZ = (float) Math.cos(rz), sZ = (float) Math.sin(rz);
            r00 = cZ * cY;          r01 = cZ * sY * sX - sZ * cX;      r02 = cZ * sY * cX + sZ * sX;
            r10 = sZ * cY;          r11 = sZ * sY * sX + cZ * cX;      r12 = sZ * sY * cX - cZ * sX;
            r20 = -sY;              r21 = cY * sX;                     r22 = cY * cX;
        } else {
            pivX = pivY = pivZ = 0f;
            r00 = 1f; r01 = 0f; r02 = 0f;
            r10 = 0f; r11 = 1f; r12 = 0f;
            r20 = 0f; r21 = 0f; r22 = 1f;
        }

        for (var q : cube.quads()) {
            if (q == null) continue;
            renderQuad(q, boneMatrix, boneNormal, vc, light, overlay, color, shear,
                    pivX, pivY, pivZ, r00, r01, r02, r10, r11, r12, r20, r21, r22);
        }
    }

    private static void renderQuad(CompiledModel.@NotNull Quad quad,
                                   @NotNull Matrix4f boneMatrix, @NotNull Matrix3f boneNormal,
                                   @NotNull class_4588 vc,
                                   int light, int overlay, int color,
                                   @Nullable BendShear shear,
                                   float pivX, float pivY, float pivZ,
                                   float r00, float r01, float r02,
                                   float r10, float r11, float r12,
                                   float r20, float r21, float r22) {
        var scratchPos = SCRATCH_POS_TL.get();
        var scratchNorm = SCRATCH_NORM_TL.get();

        // Quad normal rotated into the bone-local frame; the same value is
        // used for every vertex of this quad.
        float qnx = quad.normal().x, qny = quad.normal().y, qnz = quad.normal().z;
        // The normal gets only the cube rotation here. boneNormal then carries it into the bone
        // frame.
        float bnX = r00 * qnx + r01 * qny + r02 * qnz;
        float bnY = r10 * qnx + r11 * qny + r12 * qnz;
        float bnZ = r20 * qnx + r21 * qny + r22 * qnz;

        if (shear == null) {
            // ── FAST PATH — no bend ──
            boneNormal.transform(bnX, bnY, bnZ, scratchNorm).normalize();
            for (var v : quad.vertices()) {
                float vx = v.pos().x, vy = v.pos().y, vz = v.pos().z;
                float blX = pivX + r00 * vx + r01 * vy + r02 * vz;
                float blY = pivY + r10 * vx + r11 * vy + r12 * vz;
                float blZ = pivZ + r20 * vx + r21 * vy + r22 * vz;
                boneMatrix.transformPosition(blX / 16f, blY / 16f, blZ / 16f, scratchPos);
                emitVertex(vc, scratchPos, scratchNorm, v.uvX(), v.uvY(), light, overlay, color);
            }
            return;
        }

        // ── BEND PATH — per-vertex shear along the bend direction ──
        // Each vertex is shifted along dirUnit by an amount proportional to
        // its distance from the bend plane and to its distance from the
        // nearer end plane. Vertices nearer the base end are additionally
        // rotated by the bend.
        float halfSize = shear.fullSize() * 0.5f;
        float absHalfHeight = Math.abs(halfSize);
        float halfWidth = shear.halfWidth;
        boolean decor = shear.decor;
        // The shift per unit of distance from the bend plane is tan(bendValue / 2). Example: a
        // bend of pi/2 gives tan(pi/4) = 1, so a vertex 2 units from the bend plane gets s = 2.
        float tanHalfValue = (float) Math.tan(shear.bendValue() * 0.5f);

        var scratchBoneLocal = SHEAR_POS_TL.get();
        var scratchOffset = SHEAR_OFFSET_TL.get();
        var scratchRepos = SHEAR_REPOS_TL.get();
        var scaledQuat = SHEAR_SCALED_QUAT_TL.get();
        for (var v : quad.vertices()) {
            float vx = v.pos().x, vy = v.pos().y, vz = v.pos().z;
            float blX = pivX + r00 * vx + r01 * vy + r02 * vz;
            float blY = pivY + r10 * vx + r11 * vy + r12 * vz;
            float blZ = pivZ + r20 * vx + r21 * vy + r22 * vz;
            scratchBoneLocal.set(blX, blY, blZ);

            // Signed distance from the bend plane; decorations clamp it to
            // ±halfWidth.
            float signedDist = shear.bendPlane().distanceTo(scratchBoneLocal);
            // For the directions whose base plane sits at the max corner, the sign is flipped so
            // the shift keeps the same sense relative to the anchored end.
            if (shear.inverted()) signedDist = -signedDist;
            // Clamping applies only to decoration bones, and only when halfWidth was set from the
            // X or Z extent. Float.MAX_VALUE means no clamp.
            if (decor && halfWidth != Float.MAX_VALUE) {
                if (signedDist > halfWidth) signedDist = halfWidth;
                else if (signedDist < -halfWidth) signedDist = -halfWidth;
            }
            float distFromBase = shear.basePlane().distanceTo(scratchBoneLocal);
            float distFromOther = shear.otherPlane().distanceTo(scratchBoneLocal);

            float s = tanHalfValue * signedDist;
            scratchOffset.set(shear.dirUnit());
            // The scale factor is 0 on an end plane and reaches magnitude 1 halfway along the
            // part. Example: halfSize 6 and a vertex 3 from the base plane scale s by 0.5. Only
            // vertices on the base half are then rotated by the bend; the other half is only
            // shifted.
            if (Math.abs(distFromBase) < Math.abs(distFromOther)) {
                scratchOffset.mul(-distFromBase / halfSize * s);
                scratchBoneLocal.add(scratchOffset);
                float distFromCenter = Math.abs(scratchBoneLocal.y - shear.centerY);
                // Written as a negation so that a NaN distance also takes the scaled branch. The
                // distance is measured on Y only, whatever the bend direction. Example:
                // absHalfHeight 6 and distFromCenter 12 rotate by half the bend value.
                if (decor && !(distFromCenter <= absHalfHeight)) {
                    // Decoration vertices beyond the half height rotate by a
                    // bend angle scaled down with their distance from the center.
                    scaledQuat.identity().rotateAxis(shear.bendValue() * absHalfHeight / distFromCenter, shear.axisVec.x, shear.axisVec.y, shear.axisVec.z);
                    scratchBoneLocal.sub(shear.centerX, shear.centerY, shear.centerZ);
                    scaledQuat.transform(scratchBoneLocal);
                    scratchBoneLocal.add(shear.centerX, shear.centerY, shear.centerZ);
                } else {
                    scratchRepos.set(scratchBoneLocal);
                    shear.matrixHalf().transformPosition(scratchRepos);
                    scratchBoneLocal.set(scratchRepos);
                }
            } else {
                // Nearer the other end: shift only, measured from the other plane.
                scratchOffset.mul(-distFromOther / halfSize * s);
                scratchBoneLocal.add(scratchOffset);
            }

            boneNormal.transform(bnX, bnY, bnZ, scratchNorm).normalize();
            boneMatrix.transformPosition(scratchBoneLocal.x / 16f, scratchBoneLocal.y / 16f, scratchBoneLocal.z / 16f, scratchPos);
            emitVertex(vc, scratchPos, scratchNorm, v.uvX(), v.uvY(), light, overlay, color);
        }
    }

    /** Thread-local scratch for the shear remap and rotations. */
    private static final ThreadLocal<Vector3f> SHEAR_POS_TL = ThreadLocal.withInitial(Vector3f::new);
    private static final ThreadLocal<Vector3f> SHEAR_OFFSET_TL = ThreadLocal.withInitial(Vector3f::new);
    private static final ThreadLocal<Vector3f> SHEAR_REPOS_TL = ThreadLocal.withInitial(Vector3f::new);
    private static final ThreadLocal<Quaternionf> ROT_QUAT_TL = ThreadLocal.withInitial(Quaternionf::new);
    private static final ThreadLocal<Quaternionf> SHEAR_SCALED_QUAT_TL = ThreadLocal.withInitial(Quaternionf::new);

    /** Emits one vertex with position, color, UV, overlay, light and normal. */
    private static void emitVertex(@NotNull class_4588 vc, @NotNull Vector3f pos, @NotNull Vector3f norm,
                                   float u, float v, int light, int overlay, int color) {
        vc.method_22912(pos.x, pos.y, pos.z)
                .method_39415(color)
                .method_22913(u, v)
                .method_22922(overlay)
                .method_60803(light)
                .method_22914(norm.x, norm.y, norm.z);
    }

    // ─────────────────────────────────────────────────────────────────────
    // BEND SNAPSHOT — five body-part bends read via
    //   AnimationProcessor.getBend(String)
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Snapshot of the five body-part bends pulled from kosmx's
     * {@link AnimationProcessor#getBend}. A {@code null} snapshot means
     * "no bend info available" and parts are rendered rigid.
     *
     * <p>Mutable, reused via ThreadLocal — {@link BendBridge#snapshot} overwrites
     * every field on each call. Do NOT cache instances across frames.</p>
     */
    public static final class BendSnapshot {
        @Nullable public Object bodyBend;
        @Nullable public Object rightArmBend;
        @Nullable public Object leftArmBend;
        @Nullable public Object rightLegBend;
        @Nullable public Object leftLegBend;
    }

    /**
     * Attempt to capture the active bends from the player's base model.
     * Returns {@code null} when kosmx isn't loaded, when no emote is active,
     * or when the bend API has failed before.
     */
    @Nullable
    public static BendSnapshot snapshotBend(@NotNull class_572<?> base) {
        // Keeps BendBridge from being reached when the probe failed.
        if (!PLAYER_ANIM_AVAILABLE) return null;
        return BendBridge.snapshot(base);
    }

    /**
     * Axis and amount of the bend on {@code target}'s part into {@code dst}; false when the
     * snapshot has no bend there or it is too small to show.
     */
    public static boolean bendOf(@Nullable BendSnapshot bend, @NotNull AttachmentTarget target, float @NotNull [] dst) {
        if (bend == null) return false;
        Object bendObj = switch (target) {
            case BODY      -> bend.bodyBend;
            case RIGHT_ARM -> bend.rightArmBend;
            case LEFT_ARM  -> bend.leftArmBend;
            case RIGHT_LEG -> bend.rightLegBend;
            case LEFT_LEG  -> bend.leftLegBend;
            default        -> null;
        };
        return bendObj != null && BendBridge.extractInto(bendObj, dst) && Math.abs(dst[1]) > BEND_AMOUNT_EPSILON;
    }

    /**
     * Holds the kosmx-specific calls. Only reached when
     * {@link #PLAYER_ANIM_AVAILABLE} is {@code true}.
     */
    private static final class BendBridge {
        private static final ThreadLocal<BendSnapshot> SNAPSHOT_TL =
                ThreadLocal.withInitial(BendSnapshot::new);

        /**
         * Set when a kosmx API call throws at runtime. Once triggered, bend
         * is skipped for the rest of the session so the warning is logged
         * only once.
         */
        private static volatile boolean apiBroken = false;

        static @Nullable BendSnapshot snapshot(@NotNull class_572<?> base) {
            // Once any thread sets the volatile flag, every thread stops taking snapshots.
            if (apiBroken) return null;
            // There is one instance per thread, so a later call on the same thread overwrites a
            // snapshot still held by the caller.
            BendSnapshot s = SNAPSHOT_TL.get();
            try {
                // A base model that is not an IMutableModel throws here and, through the catch,
                // disables bending for the session.
                IMutableModel mut = (IMutableModel) base;
                SetableSupplier<AnimationProcessor> sup = mut.getEmoteSupplier();
                if (sup == null) return null;
                AnimationProcessor proc = sup.get();
                // With no active animation the result is null, and parts render rigid.
                if (proc == null || !proc.isActive()) return null;
                s.bodyBend     = proc.getBend("body");
                s.rightArmBend = proc.getBend("rightArm");
                s.leftArmBend  = proc.getBend("leftArm");
                s.rightLegBend = proc.getBend("rightLeg");
                s.leftLegBend  = proc.getBend("leftLeg");
                return s;
            } catch (Throwable t) {
                apiBroken = true;
                // Logs the exception text only, without a stack trace.
                LOGGER.warn("kosmx bend API call failed, disabling for session: {}", t.toString());
                return null;
            }
        }

        static boolean extractInto(@NotNull Object bendObj, float @NotNull [] dst) {
            try {
                Pair<Float, Float> bend = (Pair<Float, Float>) bendObj;
                // The generic cast checks only Pair. The element type is checked when each half is
                // read into a Float, and a mismatch is caught below.
                Float axis = bend.getLeft();
                Float amt = bend.getRight();
                // Both halves are read before dst is written, so when this returns false dst is
                // left untouched.
                if (axis == null || amt == null) return false;
                dst[0] = axis;
                dst[1] = amt;
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
    }
}
