/*
 * Converts the first geometry of a parsed geo file into a CompiledModel. It validates the texture
 * size and indexes the bones by name. Each bone gets a pivot and rotation, with Y flipped downward
 * and the pivot re-based onto a fixed per-target pivot. Each cube becomes bone-local bounds,
 * optional bend data and up to one quad per direction. compile keeps only bones with cubes under a
 * recognised anchor, while compileWorld keeps every bone and attaches it to WORLD; in both,
 * resolveParentIndices links each kept bone to its nearest kept ancestor. Public volatile mode
 * fields steer rotation signs, face-to-UV assignment, vertex winding and UV orientation, and are
 * read during compilation, so changes only affect models compiled afterwards.
 */
package com.velradex.equipmentlib.client.model.compiled;

import com.velradex.equipmentlib.client.model.geo.GeoFile;
import com.velradex.equipmentlib.client.model.geo.GeoJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2350;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * One-time conversion of a parsed {@link GeoFile.Root} into a runtime
 * {@link CompiledModel}.
 */
public final class GeoCompiler {
    /**
     * Y flip for bone pivots: a geo Y of 22 becomes 24 - 22 = 2 before the target's fixed pivot is
     * subtracted.
     */
    private static final float BIPED_HEIGHT = 24F;
    /**
     * Caps parent-chain steps in resolveAttachment and resolveParentIndices so a cyclic or very
     * deep chain ends; past 16 steps no anchor or parent is found.
     */
    private static final int PARENT_WALK_LIMIT = 16;

    // ===== UV orientation diagnostics =====
    public static volatile int UV_MODE = 0;
    /**
     * Matches the values decoded in buildFace: two flip bits times four vertex shifts gives 16
     * combinations, and the default 0 means no flip and no shift.
     */
    public static final int UV_MODE_COUNT = 16;

    // ===== Rotation sign diagnostic =====
    public static volatile int ROTATION_SIGN_MODE = 0b111;

    /**
     * Bit 0 of ROTATION_SIGN_MODE keeps the X angle when set and negates it when clear; the
     * default 0b111 keeps all signs, while 0b110 negates only X.
     */
    private static float applySignX(double rad) {
        return (float) ((ROTATION_SIGN_MODE & 0b001) != 0 ? rad : -rad);
    }

    /**
     * Same rule with bit 1 for the Y angle.
     */
    private static float applySignY(double rad) {
        return (float) ((ROTATION_SIGN_MODE & 0b010) != 0 ? rad : -rad);
    }

    /**
     * Same rule with bit 2 for the Z angle.
     */
    private static float applySignZ(double rad) {
        return (float) ((ROTATION_SIGN_MODE & 0b100) != 0 ? rad : -rad);
    }

    // ===== Face-order diagnostic =====
    //   0 = default face mapping
    //   1 = alternate vertex winding and UV corner order
    //   2 = swap EAST <-> WEST face UVs
    //   3 = swap NORTH <-> SOUTH face UVs
    public static volatile int FACE_ORDER_MODE = 2;
    /**
     * Values outside 0 to 3 fall to the default branches in buildFaces and buildFace, so they
     * behave like mode 0.
     */
    public static final int FACE_ORDER_MODE_COUNT = 4;

    /**
     * Only static helpers; not instantiable.
     */
    private GeoCompiler() {
    }

    /**
     * Builds an attached model in which every cube uses texture index 0 while textureRefs stays
     * empty, headDisplay is null, and parent indices refer to kept bones only.
     */
    public static @NotNull CompiledModel compile(@NotNull GeoFile.Root root) {
        if (root.geometries() == null || root.geometries().isEmpty())
            throw new IllegalArgumentException("geo.json has no geometries");

        // Only the first geometry is compiled; any further ones are ignored.
        GeoFile.GeometryDto geom = root.geometries().get(0);
        GeoFile.DescriptionDto desc = geom.description();
        if (desc == null) throw new IllegalArgumentException("geometry has no description");
        int texW = desc.textureWidth();
        int texH = desc.textureHeight();
        // Zero or negative sizes are rejected because buildFace divides UV pixel coordinates by
        // them.
        if (texW <= 0 || texH <= 0)
            throw new IllegalArgumentException("invalid texture dimensions: " + texW + "x" + texH);

        // A missing bone list counts as empty and yields a model with no bones.
        List<GeoFile.BoneDto> bonesIn = geom.bones() != null ? geom.bones() : List.of();
        // The index holds every input bone, including ones dropped later, so anchor and parent
        // walks can pass through bones that are never compiled.
        Map<String, GeoFile.BoneDto> byName = indexByName(bonesIn);

        List<CompiledModel.CompiledBone> compiled = new ArrayList<>(bonesIn.size());
        for (GeoFile.BoneDto bone : bonesIn) {
            if (bone.cubes() == null || bone.cubes().isEmpty()) continue;
            // The anchor comes from the bone itself or the nearest ancestor whose name
            // AttachmentTarget recognises.
            AttachmentTarget target = resolveAttachment(bone, byName);
            if (target == null) continue;  // bones with no anchor ancestor are dropped
            CompiledModel.CompiledBone cb = compileBone(bone, target, texW, texH, false);
            if (cb != null) compiled.add(cb);
        }
        // Parent links are resolved only once the list is final, because they are indices into it.
        int[] parentIndices = resolveParentIndices(compiled, byName);
        return new CompiledModel(texW, texH, List.copyOf(compiled), null, parentIndices, List.of());
    }

    /**
     * Free-standing variant: every bone is attached to WORLD, so none bends, and because
     * allowEmpty is true compileBone never returns null, so every input bone is kept, even one
     * without usable cubes.
     */
    public static @NotNull CompiledModel compileWorld(@NotNull GeoFile.Root root) {
        if (root.geometries() == null || root.geometries().isEmpty())
            throw new IllegalArgumentException("geo.json has no geometries");

        GeoFile.GeometryDto geom = root.geometries().get(0);
        GeoFile.DescriptionDto desc = geom.description();
        if (desc == null) throw new IllegalArgumentException("geometry has no description");
        int texW = desc.textureWidth();
        int texH = desc.textureHeight();
        if (texW <= 0 || texH <= 0)
            throw new IllegalArgumentException("invalid texture dimensions: " + texW + "x" + texH);

        List<GeoFile.BoneDto> bonesIn = geom.bones() != null ? geom.bones() : List.of();
        Map<String, GeoFile.BoneDto> byName = indexByName(bonesIn);

        List<CompiledModel.CompiledBone> compiled = new ArrayList<>(bonesIn.size());
        for (GeoFile.BoneDto bone : bonesIn) {
            // WORLD's fixed pivot is zero, so bone pivots here are only Y-flipped against
            // BIPED_HEIGHT.
            CompiledModel.CompiledBone cb = compileBone(bone, AttachmentTarget.WORLD, texW, texH, true);
            if (cb != null) compiled.add(cb);
        }
        int[] parentIndices = resolveParentIndices(compiled, byName);
        return new CompiledModel(texW, texH, List.copyOf(compiled), null, parentIndices, List.of());
    }

    /**
     * Maps each compiled bone to its nearest compiled ancestor, skipping dropped ones. Example:
     * arm's parent shoulder was dropped and shoulder's parent body is kept at index 0, so arm gets
     * 0.
     */
    private static int @NotNull [] resolveParentIndices(@NotNull List<CompiledModel.CompiledBone> compiled,
                                                       @NotNull Map<String, GeoFile.BoneDto> byName) {
        // If two compiled bones share a name, the later index wins.
        Map<String, Integer> idxByName = new HashMap<>(compiled.size() * 2);
        for (int i = 0; i < compiled.size(); i++) {
            idxByName.put(compiled.get(i).name(), i);
        }
        int[] parents = new int[compiled.size()];
        for (int i = 0; i < compiled.size(); i++) {
            // Stays -1 for roots, for bones whose name has no entry in byName, and for chains
            // longer than PARENT_WALK_LIMIT.
            parents[i] = -1;
            GeoFile.BoneDto dto = byName.get(compiled.get(i).name());
            String parentName = (dto != null) ? dto.parent() : null;
            int safety = PARENT_WALK_LIMIT;
            // The walk starts at the direct parent, never the bone itself; each miss moves one
            // level up through byName, and an unknown parent name ends it.
            while (parentName != null && safety-- > 0) {
                Integer pIdx = idxByName.get(parentName);
                if (pIdx != null) {
                    parents[i] = pIdx;
                    break;
                }
                GeoFile.BoneDto pDto = byName.get(parentName);
                parentName = (pDto != null) ? pDto.parent() : null;
            }
        }
        return parents;
    }

    /**
     * Bones with a null name are left out; for duplicate names the last one wins.
     */
    private static @NotNull Map<String, GeoFile.BoneDto> indexByName(@NotNull List<GeoFile.BoneDto> bones) {
        Map<String, GeoFile.BoneDto> map = new HashMap<>(bones.size() * 2);
        for (GeoFile.BoneDto b : bones) {
            if (b.name() != null) map.put(b.name(), b);
        }
        return map;
    }

    /**
     * Walks the bone and its ancestors looking for a name recognised by
     * {@link AttachmentTarget#fromBoneName(String)}.
     * Returns null when no anchor is present in the parent chain.
     */
    private static @Nullable AttachmentTarget resolveAttachment(@NotNull GeoFile.BoneDto bone,
                                                                @NotNull Map<String, GeoFile.BoneDto> byName) {
        // Walk up parent chain via byName to find first anchor match.
        GeoFile.BoneDto current = bone;
        // The bone itself is checked before its parents, so a bone whose own name is an anchor
        // uses that target even under a different anchor.
        int safety = PARENT_WALK_LIMIT;
        while (current != null && safety-- > 0) {
            AttachmentTarget t = AttachmentTarget.fromBoneName(current.name());
            if (t != null) return t;
            // A root without a match ends the walk; a parent name missing from byName ends it too,
            // since current becomes null.
            if (current.parent() == null) break;
            current = byName.get(current.parent());
        }
        return null;
    }

    /**
     * Vanilla biped part pivot for the given attachment target.
     */
    private static @NotNull Vector3f vanillaPivotInRootSpace(@NotNull AttachmentTarget target) {
        // A switch expression without default must name every AttachmentTarget constant, so adding
        // a constant requires a case here.
        return switch (target) {
            case HEAD -> new Vector3f(0f, 0f, 0f);
            case BODY -> new Vector3f(0f, 0f, 0f);
            // Example: a RIGHT_ARM bone with geo pivot (-5, 22, 0) gets part-space pivot (0, 24 -
            // 22 - 2, 0) = (0, 0, 0).
            case RIGHT_ARM -> new Vector3f(-5f, 2f, 0f);
            case LEFT_ARM -> new Vector3f(5f, 2f, 0f);
            case RIGHT_LEG -> new Vector3f(-1.9f, 12f, 0f);
            case LEFT_LEG -> new Vector3f(1.9f, 12f, 0f);
            case WORLD -> new Vector3f(0f, 0f, 0f);
        };
    }

    /**
     * Returns null only when no cube compiles and allowEmpty is false.
     */
    private static @Nullable CompiledModel.CompiledBone compileBone(@NotNull GeoFile.BoneDto bone,
                                                                    @NotNull AttachmentTarget target,
                                                                    int texW, int texH, boolean allowEmpty) {
        Vector3f vanillaPivot = vanillaPivotInRootSpace(target);

        // Missing pivot or rotation defaults to zero; three entries are read from each array.
        float[] bp = bone.pivot() != null ? bone.pivot() : new float[]{0f, 0f, 0f};
        float[] br = bone.rotation() != null ? bone.rotation() : new float[]{0f, 0f, 0f};

        // Flip Y to Y-down and re-base onto the vanilla part pivot.
        Vector3f bonePivotInPartSpace = new Vector3f(
                bp[0] - vanillaPivot.x,
                BIPED_HEIGHT - bp[1] - vanillaPivot.y,
                bp[2] - vanillaPivot.z
        );

        // Degrees to radians with the per-axis sign from ROTATION_SIGN_MODE.
        Vector3f boneRotationRad = new Vector3f(
                applySignX(Math.toRadians(br[0])),
                applySignY(Math.toRadians(br[1])),
                applySignZ(Math.toRadians(br[2]))
        );

        // Head and world bones are rigid.
        boolean bendable = target != AttachmentTarget.HEAD && target != AttachmentTarget.WORLD;
        // BODY bends toward field_11033 and other bendable targets toward field_11036; this
        // direction is handed to every cube of the bone.
        class_2350 bendDir = bendable
                ? (target == AttachmentTarget.BODY ? class_2350.field_11033 : class_2350.field_11036)
                : null;

        List<GeoFile.CubeDto> cubeDtos = bone.cubes() != null ? bone.cubes() : List.of();
        List<CompiledModel.CompiledCube> cubes = new ArrayList<>(cubeDtos.size());
        for (GeoFile.CubeDto cube : cubeDtos) {
            // Cubes get the raw geo pivot, so their bounds are relative to the bone pivot,
            // independent of target re-basing.
            CompiledModel.CompiledCube cc = compileCube(cube, bp, texW, texH, bendable, bendDir);
            if (cc != null) cubes.add(cc);
        }
        // Bones without usable cubes are dropped unless the caller allows empty bones.
        if (cubes.isEmpty() && !allowEmpty) return null;

        // A null name is stored as "<unnamed>", but the role is still derived from the original,
        // possibly null, name.
        return new CompiledModel.CompiledBone(
                bone.name() != null ? bone.name() : "<unnamed>",
                target,
                AttachmentTarget.roleFromBoneName(bone.name()),
                bendable,
                bendDir,
                bonePivotInPartSpace,
                boneRotationRad,
                List.copyOf(cubes));
    }

    /**
     * Returns null when origin or size is missing or shorter than three, or when the uv field
     * yields no face UVs.
     */
    private static @Nullable CompiledModel.CompiledCube compileCube(@NotNull GeoFile.CubeDto cube,
                                                                    float @NotNull [] bonePivot,
                                                                    int texW, int texH,
                                                                    boolean bendable,
                                                                    @Nullable class_2350 bendDir) {
        if (cube.origin() == null || cube.size() == null) return null;
        if (cube.origin().length < 3 || cube.size().length < 3) return null;

        Map<class_2350, GeoFile.FaceUv> faceUvs = GeoJsonParser.parseFaceUv(cube.uv());
        // A cube with no textured faces is dropped rather than kept without quads.
        if (faceUvs == null || faceUvs.isEmpty()) return null;

        float ox = cube.origin()[0], oy = cube.origin()[1], oz = cube.origin()[2];
        float sx = cube.size()[0], sy = cube.size()[1], sz = cube.size()[2];
        // Inflate grows the box by the same amount on all six sides.
        float inflate = cube.inflate() != null ? cube.inflate().floatValue() : 0f;

        Vector3f cubePivotInBoneLocal = null;
        Vector3f cubeRotationRad = new Vector3f(0f, 0f, 0f);
        // A rotation needs a pivot to count and an all-zero rotation is ignored; such cubes use
        // the bone pivot and get no own transform.
        boolean hasOwnRotation = cube.rotation() != null && cube.pivot() != null
                && (cube.rotation()[0] != 0f || cube.rotation()[1] != 0f || cube.rotation()[2] != 0f);

        // Cubes with their own rotation are placed relative to their own pivot, others relative to the bone pivot.
        float pivotX, pivotY, pivotZ;
        if (hasOwnRotation) {
            pivotX = cube.pivot()[0];
            pivotY = cube.pivot()[1];
            pivotZ = cube.pivot()[2];
            // Offset from bone pivot with Y negated: bone pivot (0, 24, 0) and cube pivot (1, 20,
            // 0) give (1, 4, 0).
            cubePivotInBoneLocal = new Vector3f(
                    pivotX - bonePivot[0],
                    bonePivot[1] - pivotY,
                    pivotZ - bonePivot[2]
            );
            cubeRotationRad = new Vector3f(
                    applySignX(Math.toRadians(cube.rotation()[0])),
                    applySignY(Math.toRadians(cube.rotation()[1])),
                    applySignZ(Math.toRadians(cube.rotation()[2]))
            );
        } else {
            pivotX = bonePivot[0];
            pivotY = bonePivot[1];
            pivotZ = bonePivot[2];
        }

        // Y-flip on AABB to land in MC Y-down orientation.
        float minX = ox - pivotX - inflate;
        // X keeps its direction: origin -8, size 4 and pivot -5 give minX -3 and maxX 1; Z follows
        // the same rule.
        float maxX = ox + sx - pivotX + inflate;
        // With Y down, the geo top oy + sy becomes the smaller Y: pivot 22, origin 12 and size 12
        // give minY -2 and maxY 10.
        float minY = pivotY - (oy + sy) - inflate;
        float maxY = pivotY - oy + inflate;
        float minZ = oz - pivotZ - inflate;
        float maxZ = oz + sz - pivotZ + inflate;

        // Faces and bend data share these pivot-relative bounds, so both live in one coordinate
        // space.
        CompiledModel.Quad[] quads = buildFaces(minX, maxX, minY, maxY, minZ, maxZ, faceUvs, texW, texH);

        CompiledModel.CubeBendData bend = null;
        // Cubes with their own rotation are not bent.
        if (bendable && bendDir != null && !hasOwnRotation) {
            // Bend data gets the flipped, inflated bounds; cubes with their own rotation keep bend
            // null.
            bend = BendyCuboidBridge.buildCubeBend(bendDir, minX, minY, minZ, maxX, maxY, maxZ);
        }

        // pivot stays null for cubes without their own rotation, which hasOwnTransform reports as
        // false.
        return new CompiledModel.CompiledCube(cubePivotInBoneLocal, cubeRotationRad, bend, quads, 0);
    }

    // FACE_ORDER_MODE 2 and 3 swap the FaceUv-to-direction assignment.
    private static CompiledModel.Quad @NotNull [] buildFaces(float minX, float maxX, float minY, float maxY,
                                                             float minZ, float maxZ,
                                                             @NotNull Map<class_2350, GeoFile.FaceUv> faceUvs,
                                                             int texW, int texH) {
        // One slot per direction ordinal; slots for directions without a UV stay null.
        CompiledModel.Quad[] quads = new CompiledModel.Quad[class_2350.values().length];
        for (class_2350 dir : class_2350.values()) {
            // Chooses whose UV face dir uses: mode 2 swaps field_11039 and field_11034, mode 3
            // swaps field_11043 and field_11035, and all else uses its own.
            class_2350 uvDir = switch (FACE_ORDER_MODE) {
                case 2 -> dir == class_2350.field_11039 ? class_2350.field_11034
                        : dir == class_2350.field_11034 ? class_2350.field_11039 : dir;
                case 3 -> dir == class_2350.field_11043 ? class_2350.field_11035
                        : dir == class_2350.field_11035 ? class_2350.field_11043 : dir;
                default -> dir;
            };
            GeoFile.FaceUv face = faceUvs.get(uvDir);
            // The lookup uses uvDir, so under a swap mode a face is skipped when its partner's UV
            // is missing, even if its own exists.
            if (face == null) continue;
            quads[dir.ordinal()] = buildFace(dir, minX, maxX, minY, maxY, minZ, maxZ, face, texW, texH);
        }
        return quads;
    }

    /**
     * Picks corner positions for the face, forms four UV corners in pixels, rotates them by
     * uvRotation, pairs them with positions shifted by UV_MODE, then scales UVs by texture size.
     */
    private static CompiledModel.@NotNull Quad buildFace(@NotNull class_2350 dir,
                                                         float minX, float maxX, float minY, float maxY,
                                                         float minZ, float maxZ,
                                                         GeoFile.@NotNull FaceUv face, int texW, int texH) {
        // FACE_ORDER_MODE 1 uses the alternate vertex winding.
        Vector3f[] pos = (FACE_ORDER_MODE == 1)
                ? facePositionsCanonical(dir, minX, maxX, minY, maxY, minZ, maxZ)
                : facePositions(dir, minX, maxX, minY, maxY, minZ, maxZ);

        // uv gives the starting pixel and uvSize the extent; a negative extent puts uR or vB
        // before u0 or v0.
        float u0 = face.uv()[0];
        float v0 = face.uv()[1];
        float uw = face.uvSize()[0];
        float vh = face.uvSize()[1];

        // Bit-decoded UV orientation diagnostics: bit0 = u-flip, bit1 = v-flip, bits 2-3 = vertex-array rotation.
        boolean uFlip = (UV_MODE & 0b01) != 0;
        boolean vFlip = (UV_MODE & 0b10) != 0;
        // Example: UV_MODE 5 (0b0101) sets uFlip, clears vFlip and gives vertexShift 1.
        int vertexShift = (UV_MODE >> 2) & 0b11;

        // UV candidate positions as raw pixel coords (divided by texW/texH at the end).
        float uL = uFlip ? u0 + uw : u0;
        // Without flips uL is u0 and vT is v0; each flip bit swaps the two values on its axis.
        float uR = uFlip ? u0 : u0 + uw;
        float vT = vFlip ? v0 + vh : v0;
        float vB = vFlip ? v0 : v0 + vh;

        // UV corner order follows the vertex winding chosen above.
        float[][] baseUv = (FACE_ORDER_MODE == 1)
                ? new float[][]{{uL, vT}, {uR, vT}, {uR, vB}, {uL, vB}}
                : new float[][]{{uL, vT}, {uL, vB}, {uR, vB}, {uR, vT}};

        // Apply uv_rotation in 90° steps by circularly shifting baseUv:
        // vertex i takes UV at slot ((i+shift) mod 4).
        int shift = ((face.uvRotation() / 90) % 4 + 4) % 4;
        // uvRotation 270 or -90 both give shift 3, so vertex 0 takes baseUv[3] and vertex 1
        // baseUv[0]; the double modulo keeps negatives in 0 to 3, and non-multiples of 90
        // truncate, so 135 acts as 90.
        float[][] rotatedUv = new float[4][];
        for (int i = 0; i < 4; i++) {
            int src = (i + shift) % 4;
            rotatedUv[i] = baseUv[src];
        }

        CompiledModel.Vertex[] vertices = new CompiledModel.Vertex[4];
        for (int i = 0; i < 4; i++) {
            // vertexShift permutes which position aligns with which rotatedUv[i] slot; rotatedUv[] is untouched.
            int posIdx = (i + vertexShift) % 4;
            // Pixels become fractions here, e.g. pixel 16 on a 64-wide texture becomes 0.25;
            // vertexShift moves positions while the UV order stays fixed.
            vertices[i] = new CompiledModel.Vertex(pos[posIdx], rotatedUv[i][0] / texW, rotatedUv[i][1] / texH);
        }
        Vector3f worldNormal = dir.method_23955();
        // Y is negated to match the Y-down bounds built in compileCube.
        Vector3f normal = new Vector3f(worldNormal.x, -worldNormal.y, worldNormal.z);
        return new CompiledModel.Quad(vertices, normal, dir);
    }

    // Alternate vertex winding per face, used when FACE_ORDER_MODE is 1.
    private static Vector3f @NotNull [] facePositionsCanonical(@NotNull class_2350 dir,
                                                               float minX, float maxX, float minY, float maxY,
                                                               float minZ, float maxZ) {
        // Each case lists the corners of the face on its fixed plane, e.g. minX for field_11039,
        // paired with the mode-1 UV order (uL,vT), (uR,vT), (uR,vB), (uL,vB).
        return switch (dir) {
            case field_11039 -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, minY, minZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(minX, maxY, maxZ)
            };
            case field_11034 -> new Vector3f[]{
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(maxX, maxY, minZ)
            };
            case field_11043 -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ),
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(minX, maxY, minZ)
            };
            case field_11035 -> new Vector3f[]{
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(maxX, maxY, maxZ)
            };
            case field_11036 -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(minX, minY, minZ)
            };
            case field_11033 -> new Vector3f[]{
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(minX, maxY, maxZ)
            };
        };
    }

    // Default vertex winding per face.
    private static Vector3f @NotNull [] facePositions(@NotNull class_2350 dir,
                                                      float minX, float maxX, float minY, float maxY,
                                                      float minZ, float maxZ) {
        // Vertex i pairs with the default UV order (uL,vT), (uL,vB), (uR,vB), (uR,vT); on the
        // field_11039 face the minY corners get vT and the maxY corners vB.
        return switch (dir) {
            case field_11039 -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(minX, minY, maxZ)
            };
            case field_11034 -> new Vector3f[]{
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, minY, minZ)
            };
            case field_11043 -> new Vector3f[]{
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(minX, minY, minZ)
            };
            case field_11035 -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(maxX, minY, maxZ)
            };
            // This face sits at minY, which in the flipped space is the geo top oy + sy of the
            // box.
            case field_11036 -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ),
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, minY, minZ)
            };
            // This face sits at maxY, which corresponds to the geo bottom oy.
            case field_11033 -> new Vector3f[]{
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, maxY, maxZ)
            };
        };
    }
}
