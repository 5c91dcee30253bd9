/*
 * Computes a bend for one cube and applies it to each vertex. prepareCtx or prepareCtxFromExtents
 * turns a bend direction, the cube's extents, an axis angle and a bend angle into a Ctx. The Ctx's
 * fields are final and apply only reads them, so one Ctx can be built per cube and bend state and
 * reused for every vertex. apply then shears and rotates a position, and an optional normal, in
 * place. logDiagOnce prints a Ctx at most once per id, and dumpVanillaBendReference prints
 * bendylib's own plane and height values for a fixed arm-sized cube.
 */
package com.velradex.equipmentlib.client.model.compiled;

import io.github.kosmx.bendylib.ICuboidBuilder;
import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IBendable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2350;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Математика изгиба кубов: подготовка контекста изгиба и его применение
 * к вершинам и нормалям, плюс отладочный вывод эталона bendylib.
 */
public final class BendyCuboidBridge {

    /**
     * Holds only static methods and is never instantiated.
     */
    private BendyCuboidBridge() {}

    /**
     * Build bendability descriptor для одного cube'а по направлению изгиба и его extents.
     */
    public static CompiledModel.@NotNull CubeBendData buildCubeBend(@NotNull class_2350 direction,
                                                           float minX, float minY, float minZ,
                                                           float maxX, float maxY, float maxZ) {
        // Only stores the arguments; no bend math runs until prepareCtx.
        return new CompiledModel.CubeBendData(direction, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Pre-computed frame для по-vertex apply'а.
     */
    public static final class Ctx {
        final class_2350 direction;
        /**
         * True for field_11036, field_11035 and field_11034; apply negates the signed plane
         * distance for these directions.
         */
        final boolean isInverted;
        final Vector3f directionUnit;   // +Y, или -Y для DOWN
        final Vector3f planeNormal;     // cross(directionUnit, axisVec), normalised
        final float bendPlaneOffset;    // -(planeNormal · bendCenter)
        final float bendCenterX, bendCenterY, bendCenterZ;
        final float basePlaneY;         // directionUnit.y>0? maxY : minY
        final float otherPlaneY;        // directionUnit.y>0? minY : maxY
        /**
         * Half the distance between the base and other planes, or 1 when that distance is
         * degenerate; apply divides by it.
         */
        final float bendHalfHeight;
        final float bendHalfWidth;      // clamp для расстояния до плоскости изгиба
        /**
         * The bend angle in radians, used both at full size and reduced for vertices far from the
         * center.
         */
        final float value;
        final Vector3f axisVec;         // normalised
        final Matrix4f rotMat;          // T(center)·R(value, axis)·T(-center)
        final Quaternionf normalQuat;   // R(value, axis) для нормали

        private Ctx(class_2350 d, boolean inv, Vector3f du, Vector3f pn, float po,
                    float cx, float cy, float cz, float bpY, float opY, float bhh, float bhw,
                    float val, Vector3f ax, Matrix4f m, Quaternionf nq) {
            direction = d; isInverted = inv; directionUnit = du; planeNormal = pn; bendPlaneOffset = po;
            bendCenterX = cx; bendCenterY = cy; bendCenterZ = cz;
            basePlaneY = bpY; otherPlaneY = opY; bendHalfHeight = bhh; bendHalfWidth = bhw;
            value = val;
            axisVec = ax; rotMat = m; normalQuat = nq;
        }
    }

    /**
     * Pre-compute контекст изгиба из {@link CompiledModel.CubeBendData}.
     */
    @NotNull
    public static Ctx prepareCtx(CompiledModel.@NotNull CubeBendData bend, float axis, float value) {
        return prepareCtxFromExtents(bend.bendDir, bend.minX, bend.minY, bend.minZ,
                bend.maxX, bend.maxY, bend.maxZ, axis, value);
    }

    /**
     * Inline-extent variant {@link #prepareCtx(CompiledModel.CubeBendData, float, float)}.
     */
    @NotNull
    public static Ctx prepareCtxFromExtents(@NotNull class_2350 direction,
                                            float minX, float minY, float minZ,
                                            float maxX, float maxY, float maxZ,
                                            float axis, float value) {
        // Only these three directions invert; every other direction keeps the plane distance's
        // sign.
        boolean isInverted = direction == class_2350.field_11036
                || direction == class_2350.field_11035
                || direction == class_2350.field_11034;
        // Bend-axis вектор = (cos(axis), 0, sin(axis)), повёрнутый матрицей направления cube'а.
        Vector3f axisVec = new Vector3f((float) Math.cos(axis), 0, (float) Math.sin(axis));
        // Rotates the local axis by the quaternion that method_23224 returns for the direction.
        // For example, axis 0 starts as (1,0,0) before this rotation.
        axisVec.rotate(direction.method_23224());

        // Only field_11033 flips the unit vector to -Y; every other direction, horizontal ones
        // included, uses +Y.
        Vector3f directionUnit = new Vector3f(0, direction == class_2350.field_11033 ? -1 : 1, 0);
        // The center of the box; for example, extents -3..1, -2..10, -2..2 give (-1, 4, 0).
        float bendCenterX = (minX + maxX) / 2;
        float bendCenterY = (minY + maxY) / 2;
        float bendCenterZ = (minZ + maxZ) / 2;
        // For y from -2 to 10 and a direction other than field_11033, base = 10 and other = -2, so
        // bendHalfHeight is 6.
        float basePlaneY = direction == class_2350.field_11033 ? minY : maxY;
        float otherPlaneY = direction == class_2350.field_11033 ? maxY : minY;
        // Вырожденная высота заменяется на 1, чтобы не делить на ноль.
        float bendHalfHeight = Math.abs(basePlaneY - otherPlaneY) / 2;
        if (bendHalfHeight < 1e-6f) bendHalfHeight = 1;
        // The cross product is perpendicular to both the height direction and the bend axis. For
        // example, (0,1,0) x (1,0,0) gives (0,0,-1). When the axis is parallel to Y the result is
        // zero, and X is used instead.
        Vector3f planeNormal = new Vector3f(directionUnit).cross(axisVec);
        float pnLen = planeNormal.length();
        if (pnLen > 1e-6f) planeNormal.div(pnLen);
        else planeNormal.set(1, 0, 0);
        // Chosen so that n·p + offset is zero at the cube center; with n = (0,0,-1) and center z =
        // 0, the offset is 0.
        float bendPlaneOffset = -(planeNormal.x * bendCenterX + planeNormal.y * bendCenterY + planeNormal.z * bendCenterZ);
        // JOML post-multiplies, so a point is first moved by -center, then rotated by value about
        // axisVec, then moved back.
        Matrix4f rotMat = new Matrix4f()
                .translate(bendCenterX, bendCenterY, bendCenterZ)
                .rotate(value, axisVec)
                .translate(-bendCenterX, -bendCenterY, -bendCenterZ);
        // The same rotation without the translation, because normals are directions and not
        // positions.
        Quaternionf normalQuat = new Quaternionf().rotateAxis(value, axisVec);

        // bendHalfWidth — половина extent'а cube'а вдоль нормали плоскости изгиба.
        float halfWidth;
        // Halves the extent along whichever of X or Z dominates the plane normal; with n =
        // (0,0,-1) and z from -2 to 2, halfWidth is 2. If neither dominates, Float.MAX_VALUE makes
        // the clamp in apply a no-op.
        if (Math.abs(planeNormal.x) > 0.5f) halfWidth = (maxX - minX) / 2;
        else if (Math.abs(planeNormal.z) > 0.5f) halfWidth = (maxZ - minZ) / 2;
        else halfWidth = Float.MAX_VALUE;
        return new Ctx(direction, isInverted, directionUnit, planeNormal, bendPlaneOffset,
                bendCenterX, bendCenterY, bendCenterZ, basePlaneY, otherPlaneY, bendHalfHeight,
                halfWidth, value, axisVec, rotMat, normalQuat);
    }

    /**
     * Применяет изгиб к позиции вершины (и к нормали, если она не null) на месте.
     */
    public static void apply(@NotNull Ctx ctx, @NotNull Vector3f pos, @Nullable Vector3f normal) {
        // The signed distance of the vertex from the bend plane through the cube center.
        float distFromBend = ctx.planeNormal.x * pos.x
                + ctx.planeNormal.y * pos.y
                + ctx.planeNormal.z * pos.z
                + ctx.bendPlaneOffset;
        if (ctx.isInverted) {
            distFromBend = -distFromBend;
        }
        // Clamp расстояния до плоскости изгиба по bendHalfWidth.
        if (distFromBend > ctx.bendHalfWidth) distFromBend = ctx.bendHalfWidth;
        else if (distFromBend < -ctx.bendHalfWidth) distFromBend = -ctx.bendHalfWidth;
        // Distances are signed along directionUnit; for +Y, base 10 and other -2, a vertex at y =
        // 8 has distFromBase -2 and distFromOther 10.
        float distFromBase = ctx.directionUnit.y * (pos.y - ctx.basePlaneY);
        float distFromOther = ctx.directionUnit.y * (pos.y - ctx.otherPlaneY);
        // Grows with the tangent of half the angle; for value π/2 and a plane distance of 2, the
        // factor is tan(π/4)·2 = 2.
        double shearFactor = Math.tan(ctx.value / 2) * distFromBend;
        // The comparison is strict, so a vertex exactly midway counts as near the other plane.
        boolean nearBase = Math.abs(distFromBase) < Math.abs(distFromOther);
        // Continuing the y = 8 example: 2 / 6 · 2 ≈ 0.667. A vertex lying on the base plane gets
        // no shear.
        float shearScale = nearBase
                ? (float) (-distFromBase / ctx.bendHalfHeight * shearFactor)
                : (float) (-distFromOther / ctx.bendHalfHeight * shearFactor);
        // directionUnit has zero X and Z, so in practice only y changes.
        pos.x += ctx.directionUnit.x * shearScale;
        pos.y += ctx.directionUnit.y * shearScale;
        pos.z += ctx.directionUnit.z * shearScale;
        // Only vertices nearer the base plane are rotated; vertices nearer the other plane keep
        // just the shear.
        if (nearBase) {
            float distFromCenter = Math.abs(pos.y - ctx.bendCenterY);
            // distFromCenter uses the y value after the shear, so the shear can move a vertex
            // across this threshold.
            if (distFromCenter <= ctx.bendHalfHeight) {
                // Full rotation.
                ctx.rotMat.transformPosition(pos);
                if (normal != null) ctx.normalQuat.transform(normal);
            } else {
                // За пределами половины высоты — угол уменьшается пропорционально расстоянию.
                float scaledValue = ctx.value * ctx.bendHalfHeight / distFromCenter;
                // For example, value 1.0, half height 6 and distance 8 give 0.75. identity()
                // resets the reused thread-local quaternion, so no earlier rotation carries over.
                Quaternionf scaledQuat = SCALED_QUAT_TL.get().identity()
                        .rotateAxis(scaledValue, ctx.axisVec.x, ctx.axisVec.y, ctx.axisVec.z);
                // Repeats the center-rotate-back steps of rotMat with the reduced angle, without
                // building a new matrix.
                pos.x -= ctx.bendCenterX;
                pos.y -= ctx.bendCenterY;
                pos.z -= ctx.bendCenterZ;
                scaledQuat.transform(pos);
                pos.x += ctx.bendCenterX;
                pos.y += ctx.bendCenterY;
                pos.z += ctx.bendCenterZ;
                if (normal != null) scaledQuat.transform(normal);
            }
        }
    }

    /** Per-thread quaternion, переиспользуемый для уменьшенного угла поворота. */
    private static final ThreadLocal<Quaternionf> SCALED_QUAT_TL =
            ThreadLocal.withInitial(Quaternionf::new);

    /** diagId, для которых диагностика уже выведена. */
    private static final Set<String> diagnosed = Collections.synchronizedSet(new HashSet<>());

    /** Выводит диагностику контекста изгиба один раз на каждый {@code diagId}. */
    public static void logDiagOnce(@NotNull String diagId, @NotNull Ctx ctx, float maxDist) {
        // Set.add returns false for an id already present, and on the synchronized set the check
        // and the insert happen as one step.
        if (!diagnosed.add(diagId)) return;
        // maxDist comes from the caller and is printed as given; it is not stored in Ctx.
        System.out.println("[DaldelinEquip BEND] " + diagId + " dir=" + ctx.direction
                + " value=" + ctx.value
                + " center=(" + ctx.bendCenterX + "," + ctx.bendCenterY + "," + ctx.bendCenterZ + ")"
                + " base=" + ctx.basePlaneY + " other=" + ctx.otherPlaneY
                + " halfH=" + ctx.bendHalfHeight + " maxDist=" + maxDist);
    }

    /**
     * Reference dump: строит bendylib-cuboid с размерами vanilla-руки
     * (-3,-2,-2 size 2,12,4, dir=UP) и печатает нормали плоскостей,
     * bendHeight и расстояния до плоскостей для нескольких точек по Y.
     */
    public static void dumpVanillaBendReference() {
        // Any Throwable is caught and printed, so this dump never throws to its caller.
        try {
            ICuboidBuilder.Data data = new ICuboidBuilder.Data();
            // The box runs from (-3,-2,-2) to (-1,10,2) with no extra inflation.
            data.x = -3f; data.y = -2f; data.z = -2f;
            data.sizeX = 2f; data.sizeY = 12f; data.sizeZ = 4f;
            data.extraX = 0f; data.extraY = 0f; data.extraZ = 0f;
            data.u = 40; data.v = 16; data.mirror = false;
            data.textureWidth = 64; data.textureHeight = 64;
            data.pivot = 0;
            BendableCuboid.Builder builder = new BendableCuboid.Builder();
            builder.setDirection(class_2350.field_11036);
            BendableCuboid bc = builder.build(data);

            IBendable.Plane basePlane = bc.getBasePlane();
            IBendable.Plane otherPlane = bc.getOtherSidePlane();
            System.out.println("[VANILLA REF] arm cube (-3,-2,-2 size 2,12,4 dir=UP):");
            System.out.println("  fix = (" + bc.getBendX() + ", " + bc.getBendY() + ", " + bc.getBendZ() + ")");
            System.out.println("  basePlane normal=" + basePlane.normal + " (через getter; normDistance скрыт)");
            System.out.println("  otherPlane normal=" + otherPlane.normal);
            System.out.println("  bendHeight = " + bc.bendHeight());

            // Расстояния до обеих плоскостей для точек (0, y, 0) по высоте руки.
            for (float y = -2f; y <= 10f; y += 2f) {
                Vector3f p = new Vector3f(0, y, 0);
                float dBase = basePlane.distanceTo(p);
                float dOther = otherPlane.distanceTo(p);
                System.out.println("    y=" + y + " distBase=" + dBase + " distOther=" + dOther);
            }
        } catch (Throwable t) {
            System.err.println("[VANILLA REF] dump failed: " + t);
            t.printStackTrace();
        }
    }

}
