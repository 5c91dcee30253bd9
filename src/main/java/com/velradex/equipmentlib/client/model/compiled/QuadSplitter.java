package com.velradex.equipmentlib.client.model.compiled;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Splits a cube's quads at cut planes along one axis.
 *
 * <p>Each quad is clipped at every cut plane it crosses, giving one piece
 * per side. A quad that does not cross a plane is kept unchanged.
 */
public final class QuadSplitter {
    private static final float EPS = 1.0e-4f;

    private QuadSplitter() {
    }

    /**
     * Split {@code cube}'s quads at each given cut plane along {@code axis}.
     * Returns a new {@link CompiledModel.CompiledCube} with the split quads,
     * the same bend and texture index. If no quad crosses any cut plane, the
     * original cube is returned unchanged.
     *
     * <p>The cube's own transform (pivot/rotation) is baked into the quads
     * before clipping, so cuts are tested where the quads actually lie. The
     * returned cube carries the baked quads with no own transform.
     */
    public static CompiledModel.@NotNull CompiledCube split(
            CompiledModel.@NotNull CompiledCube cube, int axis, float @NotNull [] cuts) {
        Matrix3f rot = null;
        Vector3f piv = null;
        if (cube.hasOwnTransform()) {
            piv = cube.pivot();
            // rotationZYX builds Rz·Ry·Rx, so x rotation is applied to a vertex first. The pivot
            // offset is added after rotating.
            rot = new Matrix3f().rotationZYX(cube.rotation().z, cube.rotation().y, cube.rotation().x);
        }

        // Collect the quads as transformed polygons and note whether any of
        // them crosses a cut plane.
        List<List<CompiledModel.Vertex>> polys = new ArrayList<>();
        List<CompiledModel.Quad> owners = new ArrayList<>();
        boolean crossed = false;
        // Null slots (absent faces) are skipped, and the rebuilt cube has no null entries.
        for (CompiledModel.Quad q : cube.quads()) {
            if (q == null) {
                continue;
            }
            List<CompiledModel.Vertex> poly = new ArrayList<>(4);
            for (CompiledModel.Vertex v : q.vertices()) {
                Vector3f p = new Vector3f(v.pos());
                if (rot != null) {
                    rot.transform(p).add(piv);
                }
                poly.add(new CompiledModel.Vertex(p, v.uvX(), v.uvY()));
            }
            for (float c : cuts) {
                // This only decides whether to rebuild. When nothing crosses, the original cube is
                // returned with its own transform still unbaked.
                crossed |= crosses(poly, axis, c);
            }
            polys.add(poly);
            owners.add(q);
        }
        if (!crossed) {
            return cube;
        }

        List<CompiledModel.Quad> out = new ArrayList<>();
        for (int i = 0; i < polys.size(); i++) {
            CompiledModel.Quad q = owners.get(i);
            // The normal gets the rotation only, no pivot, because it is a direction.
            Vector3f normal = new Vector3f(q.normal());
            if (rot != null) {
                rot.transform(normal);
            }
            List<List<CompiledModel.Vertex>> pieces = new ArrayList<>();
            pieces.add(polys.get(i));
            // Clip sequentially at every cut plane this quad crosses.
            for (float c : cuts) {
                List<List<CompiledModel.Vertex>> next = new ArrayList<>();
                for (List<CompiledModel.Vertex> piece : pieces) {
                    // Pieces not straddling c pass through unchanged. A quad crossing two cuts
                    // therefore ends as three pieces.
                    if (!crosses(piece, axis, c)) {
                        next.add(piece);
                        continue;
                    }
                    next.add(clip(piece, axis, c, -1));
                    next.add(clip(piece, axis, c, +1));
                }
                pieces = next;
            }
            for (List<CompiledModel.Vertex> piece : pieces) {
                emitQuads(piece, normal, q, out);
            }
        }

        // The quads already carry the transform, so the new cube has none.
        return new CompiledModel.CompiledCube(null, new Vector3f(), cube.bend(),
                out.toArray(new CompiledModel.Quad[0]), cube.textureIndex());
    }

    /** True when the polygon has vertices on both sides of {@code cut}. */
    private static boolean crosses(List<CompiledModel.Vertex> poly, int axis, float cut) {
        boolean below = false;
        boolean above = false;
        for (CompiledModel.Vertex v : poly) {
            float d = v.pos().get(axis) - cut;
            // Vertices within EPS of the cut count as lying on it, so a quad that merely touches a
            // cut is not split into a sliver.
            if (d < -EPS) below = true;
            else if (d > EPS) above = true;
        }
        return below && above;
    }

    /**
     * Clip a convex polygon to one side of the plane {@code axis == cut}.
     * {@code side = -1} keeps {@code pos[axis] <= cut}; {@code side = +1} keeps
     * {@code pos[axis] >= cut}. UVs are linearly interpolated with the position.
     */
    private static List<CompiledModel.Vertex> clip(List<CompiledModel.Vertex> poly, int axis,
                                                   float cut, int side) {
        List<CompiledModel.Vertex> res = new ArrayList<>(poly.size() + 2);
        int n = poly.size();
        for (int i = 0; i < n; i++) {
            CompiledModel.Vertex a = poly.get(i);
            CompiledModel.Vertex b = poly.get((i + 1) % n);
            float da = (a.pos().get(axis) - cut) * side;
            float db = (b.pos().get(axis) - cut) * side;
            // Vertices on the kept side or within EPS of the plane are kept. On-plane vertices are
            // shared by both halves.
            if (da >= -EPS) {
                res.add(a);
            }
            // An intersection is added only for strict crossings. An edge ending on the plane
            // already contributes that vertex, so no duplicate is added.
            if ((da < -EPS && db > EPS) || (da > EPS && db < -EPS)) {
                // t is the fraction of the way from a to b. da 0.3 and db -0.1 give t 0.75.
                float t = da / (da - db);
                Vector3f p = new Vector3f(a.pos()).lerp(b.pos(), t);
                p.setComponent(axis, cut); // exact, no epsilon drift on the seam
                res.add(new CompiledModel.Vertex(p,
                        a.uvX() + (b.uvX() - a.uvX()) * t,
                        a.uvY() + (b.uvY() - a.uvY()) * t));
            }
        }
        return res;
    }

    /**
     * Fan a convex polygon from vertex 0 into quads with the given shared
     * normal, keeping the source quad's direction.
     */
    private static void emitQuads(List<CompiledModel.Vertex> poly, Vector3f normal,
                                  CompiledModel.Quad src, List<CompiledModel.Quad> out) {
        int n = poly.size();
        // Fewer than three vertices enclose no area.
        if (n < 3) {
            return;
        }
        // The step is 2 while a full quad fits and 1 for a trailing triangle. n=5 gives {0,1,2,3}
        // then {0,3,4,4}; n=6 gives {0,1,2,3} then {0,3,4,5}.
        for (int i = 1; i < n - 1; i += (i + 2 < n) ? 2 : 1) {
            // {0, i, i+1, i+2}; when i+2 == n, v2 is repeated (triangle).
            CompiledModel.Vertex v0 = poly.get(0);
            CompiledModel.Vertex v1 = poly.get(i);
            CompiledModel.Vertex v2 = poly.get(i + 1);
            CompiledModel.Vertex v3 = (i + 2 < n) ? poly.get(i + 2) : v2;
            out.add(new CompiledModel.Quad(
                    new CompiledModel.Vertex[]{v0, v1, v2, v3},
                    new Vector3f(normal), src.direction()));
        }
    }
}
