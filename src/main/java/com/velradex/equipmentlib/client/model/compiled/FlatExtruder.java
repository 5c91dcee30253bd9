package com.velradex.equipmentlib.client.model.compiled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2350;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Turns a flat (single-plane) cube into solid geometry: its two faces are
 * moved apart along the flat axis and side walls are built along the texel
 * outline given by the texture's alpha mask.
 *
 * <p>Faces and walls are derived from the original quads and their UVs, so
 * no texture access beyond the alpha mask is needed.
 */
public final class FlatExtruder {
    /** Extent below which an axis counts as flat. */
    public static final float FLAT = 0.15f;
    /** Extrusion thickness for feather-like items. */
    public static final float FEATHER_THICKNESS = 0.5f;

    private FlatExtruder() {
    }

    /**
     * Per-texel transparency of the source texture (x = texel column,
     * y = texel row).
     */
    public record AlphaMask(int width, int height, byte @NotNull [] alpha) {
        /** A texel counts as solid when its alpha exceeds 25. */
        public boolean solid(int x, int y) {
            // The bounds check makes probes one texel outside the mask read as transparent instead
            // of indexing out of range. The 0xFF mask is needed because Java bytes are signed: an
            // alpha of 200 is stored as -56 and would otherwise fail the > 25 test.
            return x >= 0 && y >= 0 && x < width && y < height
                    && (alpha[y * width + x] & 0xFF) > 25;
        }
    }

    /**
     * Thickened version of the quads, or {@code null} when the cube is not
     * flat along exactly one axis or has no face on that axis (the caller
     * keeps the flat geometry).
     */
    public static CompiledModel.@Nullable Quad @Nullable [] extrude(
            CompiledModel.@Nullable Quad @NotNull [] quads,
            float @NotNull [] min, float @NotNull [] max,
            @NotNull AlphaMask mask, float thickness) {
        // Exactly one axis may be thinner than FLAT. Extents {0.1, 4, 4} pick axis 0; {0.1, 0.1,
        // 4} and {4, 4, 4} return null.
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            if (Math.abs(max[k] - min[k]) < FLAT) {
                if (axis >= 0) return null; // more than one flat axis
                axis = k;
            }
        }
        if (axis < 0) return null;
        class_2350 lo = switch (axis) {
            case 0 -> class_2350.field_11039;
            case 1 -> class_2350.field_11033;
            default -> class_2350.field_11043;
        };
        class_2350 hi = switch (axis) {
            case 0 -> class_2350.field_11034;
            case 1 -> class_2350.field_11036;
            default -> class_2350.field_11035;
        };
        // Walls are laid out from a single face's UVs. The low face is preferred, and the high
        // face is used when only it exists.
        CompiledModel.Quad face = quads[lo.ordinal()] != null ? quads[lo.ordinal()] : quads[hi.ordinal()];
        if (face == null) return null;

        // Faces end up at mid ± thickness/2 regardless of their original gap. With min 0, max 0.1
        // and thickness 0.5 they move to -0.2 and 0.3.
        float mid = (min[axis] + max[axis]) / 2f;
        float half = thickness / 2f;
        List<CompiledModel.Quad> out = new ArrayList<>();

        // Slots stay indexed by direction ordinal. Only the two flat-axis faces are carried over;
        // the other original sides are dropped, and the walls are appended after these slots.
        CompiledModel.Quad[] result = new CompiledModel.Quad[class_2350.values().length];
        if (quads[lo.ordinal()] != null)
            result[lo.ordinal()] = moved(quads[lo.ordinal()], axis, mid - half);
        if (quads[hi.ordinal()] != null)
            result[hi.ordinal()] = moved(quads[hi.ordinal()], axis, mid + half);

        walls(face, axis, mid, half, mask, out);

        CompiledModel.Quad[] all = new CompiledModel.Quad[result.length + out.size()];
        System.arraycopy(result, 0, all, 0, result.length);
        for (int i = 0; i < out.size(); i++) all[result.length + i] = out.get(i);
        return all;
    }

    /** Same face, same UVs, a different plane along {@code axis}. */
    private static CompiledModel.Quad moved(CompiledModel.Quad q, int axis, float value) {
        CompiledModel.Vertex[] v = new CompiledModel.Vertex[q.vertices().length];
        for (int i = 0; i < v.length; i++) {
            Vector3f p = new Vector3f(q.vertices()[i].pos());
            p.setComponent(axis, value);
            v[i] = new CompiledModel.Vertex(p, q.vertices()[i].uvX(), q.vertices()[i].uvY());
        }
        return new CompiledModel.Quad(v, q.normal(), q.direction());
    }

    /**
     * Side walls along the texel outline of the face, positioned through the
     * face's affine UV → position mapping. Every wall vertex uses the UV of
     * the texel it borders.
     */
    private static void walls(CompiledModel.Quad face, int axis, float mid, float half,
                              AlphaMask mask, List<CompiledModel.Quad> out) {
        // Vertex order: 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
        CompiledModel.Vertex tl = face.vertices()[0];
        CompiledModel.Vertex bl = face.vertices()[1];
        CompiledModel.Vertex tr = face.vertices()[3];
        float du1x = tr.uvX() - tl.uvX(), du1y = tr.uvY() - tl.uvY();
        float du2x = bl.uvX() - tl.uvX(), du2y = bl.uvY() - tl.uvY();
        float det = du1x * du2y - du1y * du2x;
        // A zero determinant means collinear or repeated UVs, which at() cannot invert. No walls
        // are built, but the moved faces are still returned.
        if (Math.abs(det) < 1e-12f) return;

        // Face position as an affine function of UV: pos = pTL + a·eA + b·eB.
        Vector3f pTL = new Vector3f(tl.pos()).setComponent(axis, mid);
        Vector3f eA = new Vector3f(tr.pos()).setComponent(axis, mid).sub(pTL);
        Vector3f eB = new Vector3f(bl.pos()).setComponent(axis, mid).sub(pTL);

        float uMin = Math.min(Math.min(tl.uvX(), tr.uvX()), Math.min(bl.uvX(),
                face.vertices()[2].uvX()));
        float uMax = Math.max(Math.max(tl.uvX(), tr.uvX()), Math.max(bl.uvX(),
                face.vertices()[2].uvX()));
        float vMin = Math.min(Math.min(tl.uvY(), tr.uvY()), Math.min(bl.uvY(),
                face.vertices()[2].uvY()));
        float vMax = Math.max(Math.max(tl.uvY(), tr.uvY()), Math.max(bl.uvY(),
                face.vertices()[2].uvY()));
        // This maps UV bounds to texel indices with an exclusive end. u 0.25..0.5 on a 16-wide
        // mask gives columns 4..7.
        int i0 = Math.round(uMin * mask.width), i1 = Math.round(uMax * mask.width);
        int j0 = Math.round(vMin * mask.height), j1 = Math.round(vMax * mask.height);
        // Skip faces covering more than 65536 texels.
        if ((long) (i1 - i0) * (j1 - j0) > 65_536) return;

        for (int j = j0; j < j1; j++) {
            for (int i = i0; i < i1; i++) {
                // A wall goes on every edge where a solid texel meets a transparent neighbour or
                // one outside the face rectangle, so solid texels on the face border always get an
                // outer wall.
                if (!inside(i, j, i0, i1, j0, j1, mask)) continue;
                float l = (float) i / mask.width, r = (float) (i + 1) / mask.width;
                float t = (float) j / mask.height, b = (float) (j + 1) / mask.height;
                float cu = (i + 0.5f) / mask.width, cv = (j + 0.5f) / mask.height; // texel centre UV
                if (!inside(i - 1, j, i0, i1, j0, j1, mask)) wall(l, t, l, b, cu, cv, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB, axis, half, out);
                if (!inside(i + 1, j, i0, i1, j0, j1, mask)) wall(r, t, r, b, cu, cv, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB, axis, half, out);
                if (!inside(i, j - 1, i0, i1, j0, j1, mask)) wall(l, t, r, t, cu, cv, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB, axis, half, out);
                if (!inside(i, j + 1, i0, i1, j0, j1, mask)) wall(l, b, r, b, cu, cv, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB, axis, half, out);
            }
        }
    }

    private static boolean inside(int i, int j, int i0, int i1, int j0, int j1, AlphaMask mask) {
        return i >= i0 && i < i1 && j >= j0 && j < j1 && mask.solid(i, j);
    }

    /** Position on the mid plane at UV (u, v). */
    private static Vector3f at(float u, float v, CompiledModel.Vertex tl,
                               float du1x, float du1y, float du2x, float du2y, float det,
                               Vector3f pTL, Vector3f eA, Vector3f eB) {
        // Cramer's rule inverts the 2x2 UV basis (du1, du2) to get coordinates a, b along eA, eB.
        // With tl UV (0,0), du1 (0.5,0), du2 (0,0.5): det 0.25, and UV (0.25,0) gives a 0.5, b 0.
        float a = ((u - tl.uvX()) * du2y - (v - tl.uvY()) * du2x) / det;
        float b = (du1x * (v - tl.uvY()) - du1y * (u - tl.uvX())) / det;
        return new Vector3f(pTL).add(eA.x * a + eB.x * b, eA.y * a + eB.y * b, eA.z * a + eB.z * b);
    }

    private static void wall(float ua, float va, float ub, float vb, float cu, float cv,
                             CompiledModel.Vertex tl, float du1x, float du1y, float du2x, float du2y, float det,
                             Vector3f pTL, Vector3f eA, Vector3f eB,
                             int axis, float half, List<CompiledModel.Quad> out) {
        Vector3f a = at(ua, va, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB);
        Vector3f b = at(ub, vb, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB);
        // Outward normal: segment midpoint minus texel centre, kept in the face plane.
        Vector3f c = at(cu, cv, tl, du1x, du1y, du2x, du2y, det, pTL, eA, eB);
        Vector3f normal = new Vector3f(a).add(b).mul(0.5f).sub(c);
        normal.setComponent(axis, 0f);
        // A normal that vanishes once flattened would make normalize() return NaN, so no wall is
        // emitted.
        if (normal.lengthSquared() < 1e-12f) return;
        normal.normalize();
        // Walls on opposite sides of a texel run from a to b the same way; swapping the ends where
        // the normal points the other way winds every wall like the faces about its normal.
        if (new Vector3f().setComponent(axis, 1f).cross(new Vector3f(b).sub(a)).dot(normal) < 0) {
            Vector3f t = a; a = b; b = t;
        }
        Vector3f a0 = new Vector3f(a), a1 = new Vector3f(a);
        Vector3f b0 = new Vector3f(b), b1 = new Vector3f(b);
        // a and b lie on the mid plane because pTL, eA and eB were flattened there. The wall
        // therefore spans exactly mid ± half, meeting both moved faces.
        a0.setComponent(axis, a.get(axis) - half);
        a1.setComponent(axis, a.get(axis) + half);
        b0.setComponent(axis, b.get(axis) - half);
        b1.setComponent(axis, b.get(axis) + half);
        // All four vertices sample the bordering texel's centre, so the wall shows that texel's
        // colour as a solid strip.
        CompiledModel.Vertex[] v = {
                new CompiledModel.Vertex(a1, cu, cv),
                new CompiledModel.Vertex(a0, cu, cv),
                new CompiledModel.Vertex(b0, cu, cv),
                new CompiledModel.Vertex(b1, cu, cv)
        };
        out.add(new CompiledModel.Quad(v, normal, nearest(normal)));
    }

    /** Direction closest to the given normal. */
    public static class_2350 nearest(Vector3f n) {
        float ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        // The >= comparisons break ties toward x, then y.
        if (ax >= ay && ax >= az) return n.x > 0 ? class_2350.field_11034 : class_2350.field_11039;
        if (ay >= az) return n.y > 0 ? class_2350.field_11036 : class_2350.field_11033;
        return n.z > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }
}
