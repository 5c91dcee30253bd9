/*
 * Turns a Java item model (textures, elements, nested groups, display) into a CompiledModel whose
 * bones attach to AttachmentTarget parts. compile first numbers the texture slots, then walks the
 * group tree depth first. A group whose own name, or the nearest ancestor's, maps to a target
 * becomes a bone; its pivot is re-expressed relative to the vanilla part pivot, and its elements
 * become cubes with per-face quads. Positions move from the file's grid to a Y-down frame by
 * subtracting X and Y from an origin, and UVs are divided by 16.
 */
package com.velradex.equipmentlib.client.model.java;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.velradex.equipmentlib.client.model.compiled.AttachmentTarget;
import com.velradex.equipmentlib.client.model.compiled.BendyCuboidBridge;
import com.velradex.equipmentlib.client.model.compiled.CompiledModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class JavaItemModelCompiler {

    /**
     * Used only to re-read nested group objects found among a group's children into GroupDto.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /** Vanilla model root: (8, 24, 8) in model space. */
    private static final float MODEL_CENTER_XZ = 8f;
    /**
     * File Y is subtracted from this height, so a group origin at Y 24 sits at the root's height
     * and larger file Y moves up, toward smaller values, in the Y-down frame.
     */
    private static final float BIPED_HEIGHT = 24f;

    /** Java Edition block model UVs are on a 0..16 grid; they are divided by 16. */
    private static final int UV_GRID = 16;

    private JavaItemModelCompiler() {
    }

    public static @NotNull CompiledModel compile(JavaItemModelFile.@NotNull Root root) {
        // Stays 16 by 16 when texture_size is absent or has fewer than two values; given sizes are
        // truncated, so 31.9 becomes 31.
        int declaredW = 16, declaredH = 16;
        if (root.texture_size() != null && root.texture_size().length >= 2) {
            declaredW = (int) root.texture_size()[0];
            declaredH = (int) root.texture_size()[1];
        }

        // Elements are keyed by their list position, the number that group children use to refer
        // to them.
        var elementsList = root.elements() != null ? root.elements() : List.<JavaItemModelFile.ElementDto>of();
        Map<Integer, JavaItemModelFile.ElementDto> elementsByIdx = new HashMap<>();
        for (int i = 0; i < elementsList.size(); i++) {
            elementsByIdx.put(i, elementsList.get(i));
        }

        // Only integer-keyed slots count: textures {"0": a, "2": b, "particle": c} give {0=a,
        // 2=b}, so textureSlots becomes [0, 2].
        TreeMap<Integer, String> slots = numberedSlots(root.textures());
        // Slot numbers in textureRefs order: a cube's slot is looked up here, so its index stays right
        // when the numbering has gaps or starts above zero.
        List<Integer> textureSlots = List.copyOf(slots.keySet());

        List<CompiledModel.CompiledBone> bones = new ArrayList<>();
        // Only geometry reachable from groups is compiled; an element that no group lists produces
        // no cube.
        if (root.groups() != null) {
            for (var group : root.groups()) {
                walkGroup(group, elementsByIdx, bones, null, textureSlots);
            }
        }

        // Every entry is -1, so no compiled bone has a parent bone; each pivot is relative to its
        // vanilla part instead.
        int[] flatParents = new int[bones.size()];
        Arrays.fill(flatParents, -1);

        return new CompiledModel(
                declaredW,
                declaredH,
                List.copyOf(bones),
                parseHeadDisplay(root.display()),
                flatParents,
                resolveTextureRefs(slots));
    }

    /**
     * Only the "head" entry is read. Missing arrays or components default to 0 for translation and
     * rotation and to 1 for scale, so a head entry with only translation [0, 2, 0] gets scale (1,
     * 1, 1).
     */
    private static CompiledModel.@Nullable HeadDisplay parseHeadDisplay(@Nullable Map<String, JavaItemModelFile.DisplayDto> display) {
        if (display == null)
            return null;

        var head = display.get("head");
        if (head == null)
            return null;

        var t = head.translation();
        var r = head.rotation();
        var s = head.scale();
        return new CompiledModel.HeadDisplay(
            comp(t, 0, 0f), comp(t, 1, 0f), comp(t, 2, 0f),
            comp(r, 0, 0f), comp(r, 1, 0f), comp(r, 2, 0f),
            comp(s, 0, 1f), comp(s, 1, 1f), comp(s, 2, 1f));
    }

    private static float comp(float @Nullable [] arr, int i, float def) {
        if (arr == null || arr.length <= i)
            return def;

        return arr[i];
    }

    /**
     * Number children pick elements by index; indexes with no element are skipped, and an element
     * listed twice yields two cubes. Object children are sub-groups, walked at once with this
     * group's effective target, so their bones are appended before this group's own bone.
     */
    private static void walkGroup(
            JavaItemModelFile.@Nullable GroupDto group,
            @NotNull Map<Integer, JavaItemModelFile.ElementDto> elements,
            @NotNull List<CompiledModel.CompiledBone> bones,
            @Nullable AttachmentTarget parentTarget,
            @NotNull List<Integer> textureSlots) {
        if (group == null)
            return;

        AttachmentTarget ownTarget = AttachmentTarget.fromBoneName(group.name());
        AttachmentTarget effectiveTarget = ownTarget != null ? ownTarget : parentTarget;

        List<JavaItemModelFile.ElementDto> ownElements = new ArrayList<>();
        if (group.children() != null) {
            for (JsonElement child : group.children()) {
                if (child == null)
                    continue;

                if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isNumber()) {
                    int idx = child.getAsInt();
                    var el = elements.get(idx);
                    if (el != null)
                        ownElements.add(el);
                    continue;
                }

                if (child.isJsonObject()) {
                    var sub = GSON.fromJson(child, JavaItemModelFile.GroupDto.class);
                    walkGroup(sub, elements, bones, effectiveTarget, textureSlots);
                }
            }
        }

        // These checks run after the recursion. A group that makes no bone itself still lets its
        // sub-groups make theirs; that covers a group with no direct elements, no target up its
        // chain, or an origin with fewer than three values.
        if (ownElements.isEmpty())
            return;

        if (effectiveTarget == null)
            return;

        if (group.origin() == null || group.origin().length < 3)
            return;

        var bone = compileBone(group, ownElements, effectiveTarget, textureSlots);
        if (bone != null)
            bones.add(bone);
    }

    /**
     * Vanilla pivot of each body part, relative to the model root (Y down).
     */
    private static @NotNull Vector3f vanillaPivotInRootSpace(@NotNull AttachmentTarget target) {
        // Pivots are in the Y-down frame: legs sit 12 below the root and arms 2 below it, each
        // shifted sideways, while HEAD, BODY and WORLD pivot at the root.
        return switch (target) {
            case HEAD      -> new Vector3f(0f, 0f, 0f);
            case BODY      -> new Vector3f(0f, 0f, 0f);
            case RIGHT_ARM -> new Vector3f(-5f, 2f, 0f);
            case LEFT_ARM  -> new Vector3f(5f, 2f, 0f);
            case RIGHT_LEG -> new Vector3f(-1.9f, 12f, 0f);
            case LEFT_LEG  -> new Vector3f(1.9f, 12f, 0f);
            case WORLD     -> new Vector3f(0f, 0f, 0f);
        };
    }

    /**
     * Returns null when none of the elements compiles, so a group whose elements all lack bounds
     * or faces adds no bone.
     */
    private static CompiledModel.@Nullable CompiledBone compileBone(JavaItemModelFile.@NotNull GroupDto group,
                                                   @NotNull List<JavaItemModelFile.ElementDto> ownElements,
                                                   @NotNull AttachmentTarget target,
                                                   @NotNull List<Integer> textureSlots) {
        Vector3f vanillaPivot = vanillaPivotInRootSpace(target);

        // Example: a RIGHT_ARM group with origin (13, 22, 8) gives X 8 - 13 + 5 = 0, Y 24 - 22 - 2
        // = 0 and Z 8 - 8 - 0 = 0, which is exactly the vanilla arm pivot. walkGroup has already
        // checked that origin has three values.
        float[] originThis = group.origin();

        // Bone pivot relative to the vanilla part pivot, with X and Y flipped.
        Vector3f bonePivotInPartSpace = new Vector3f(
                MODEL_CENTER_XZ - originThis[0] - vanillaPivot.x,
                BIPED_HEIGHT - originThis[1] - vanillaPivot.y,
                originThis[2] - MODEL_CENTER_XZ - vanillaPivot.z);

        // Identity rotation: the bone starts in the vanilla rest pose.
        Vector3f boneRotationRad = new Vector3f(0f, 0f, 0f);

        // Head cubes are not bent; the body bends downward, all other parts upward.
        boolean bendable = target != AttachmentTarget.HEAD;
        class_2350 bendDir = bendable
                ? (target == AttachmentTarget.BODY ? class_2350.field_11033 : class_2350.field_11036)
                : null;

        List<CompiledModel.CompiledCube> cubes = new ArrayList<>(ownElements.size());
        for (var el : ownElements) {
            var cube = compileElement(el, originThis, bendable, vanillaPivot, bendDir, textureSlots);
            if (cube != null)
                cubes.add(cube);
        }

        if (cubes.isEmpty())
            return null;

        // The stored name falls back to "<unnamed>", but the role is derived from the raw name,
        // which may be null.
        return new CompiledModel.CompiledBone(
                group.name() != null ? group.name() : "<unnamed>",
                target,
                AttachmentTarget.roleFromBoneName(group.name()),
                bendable,
                bendDir,
                bonePivotInPartSpace,
                boneRotationRad,
                List.copyOf(cubes));
    }

    /**
     * Returns null unless from and to both have three values and at least one face is declared. A
     * cube is still returned when every face is later skipped, and then all its quads are null.
     */
    private static CompiledModel.@Nullable CompiledCube compileElement(JavaItemModelFile.@NotNull ElementDto el,
                                                      float @NotNull [] boneOriginThis,
                                                      boolean bendable,
                                                      @NotNull Vector3f vanillaPivot,
                                                      @Nullable class_2350 bendDir,
                                                      @NotNull List<Integer> textureSlots) {
        if (el.from() == null || el.to() == null || el.from().length < 3 || el.to().length < 3)
            return null;

        if (el.faces() == null || el.faces().isEmpty())
            return null;

        float fx = el.from()[0], fy = el.from()[1], fz = el.from()[2];
        float tx = el.to()[0],   ty = el.to()[1],   tz = el.to()[2];

        // Bounds in bone-local space, measured from the bone origin with X and Y flipped.
        float ax1 = boneOriginThis[0] - fx, ax2 = boneOriginThis[0] - tx;
        // Example: bone origin (8, 24, 8), from (4, 24, 6) and to (12, 32, 10) give X -4..4, Y
        // -8..0 and Z -2..2. The file's top at Y 32 lands at minY, since Y grows downward here.
        float minX = Math.min(ax1, ax2), maxX = Math.max(ax1, ax2);
        float ay1 = boneOriginThis[1] - fy, ay2 = boneOriginThis[1] - ty;
        float minY = Math.min(ay1, ay2), maxY = Math.max(ay1, ay2);
        float az1 = fz - boneOriginThis[2], az2 = tz - boneOriginThis[2];
        float minZ = Math.min(az1, az2), maxZ = Math.max(az1, az2);

        Vector3f cubePivotInBoneLocal = null;
        Vector3f cubeRotationRad = new Vector3f(0f, 0f, 0f);

        // A rotation counts only with an axis, a three-value origin and a nonzero angle. Otherwise
        // the cube keeps a null pivot and zero rotation, and it can still be bent.
        if (el.rotation() != null
                && el.rotation().axis() != null
                && el.rotation().origin() != null
                && el.rotation().origin().length >= 3
                && el.rotation().angle() != 0f) {
            float[] o = el.rotation().origin();
            // Rotation pivot relative to the bone origin.
            cubePivotInBoneLocal = new Vector3f(
                    boneOriginThis[0] - o[0],
                    boneOriginThis[1] - o[1],
                    o[2] - boneOriginThis[2]);

            // X and Y angles are negated to match the flip of those axes, while Z keeps its sign;
            // 22.5 degrees about "y" gives y = -0.3927 rad. An unknown axis name sets no angle,
            // but the pivot and the rebased bounds still apply.
            float angleRad = (float) Math.toRadians(el.rotation().angle());
            switch (el.rotation().axis().toLowerCase()) {
                case "x" -> cubeRotationRad.x = -angleRad;
                case "y" -> cubeRotationRad.y = -angleRad;
                case "z" -> cubeRotationRad.z = angleRad;
            }

            // Rotated cubes are measured from their own rotation pivot instead of the bone origin.
            ax1 = o[0] - fx; ax2 = o[0] - tx;
            minX = Math.min(ax1, ax2); maxX = Math.max(ax1, ax2);
            ay1 = o[1] - fy; ay2 = o[1] - ty;
            minY = Math.min(ay1, ay2); maxY = Math.max(ay1, ay2);
            az1 = fz - o[2]; az2 = tz - o[2];
            minZ = Math.min(az1, az2); maxZ = Math.max(az1, az2);
        }

        // Indexed by the direction's ordinal. A face stays null when the element does not declare
        // it, when its name is unknown, or when its uv has fewer than four values.
        CompiledModel.Quad[] quads = new CompiledModel.Quad[class_2350.values().length];
        // Stays 0 when no face names a numeric texture, so such a cube uses the first slot
        // position.
        int textureIndex = 0;
        boolean textureResolved = false;

        for (var entry : el.faces().entrySet()) {
            class_2350 mcDir = mapFaceDirection(entry.getKey());
            if (mcDir == null)
                continue;

            var face = entry.getValue();
            if (face.uv() == null || face.uv().length < 4)
                continue;

            // The first parseable texture reference of the element is used for the whole cube. A
            // slot the model does not declare gives -1, which no per-texture pass draws.
            if (!textureResolved && face.texture() != null) {
                int parsed = parseTextureRef(face.texture());
                if (parsed >= 0) {
                    // indexOf turns a slot number into its position: with slots [1, 3], "#3" gives
                    // 1 and "#2" gives -1.
                    textureIndex = textureSlots.indexOf(parsed);
                    textureResolved = true;
                }
            }

            quads[mcDir.ordinal()] = buildFace(
                    mcDir, minX, maxX, minY, maxY, minZ, maxZ, face);
        }

        CompiledModel.CubeBendData bend = null;
        // Only unrotated cubes bend. A cube with a rotation pivot, even one with an unknown axis,
        // gets null bend data, as does every HEAD cube.
        if (bendable && bendDir != null && cubePivotInBoneLocal == null)
            bend = BendyCuboidBridge.buildCubeBend(bendDir, minX, minY, minZ, maxX, maxY, maxZ);

        return new CompiledModel.CompiledCube(cubePivotInBoneLocal, cubeRotationRad, bend, quads, textureIndex);
    }

    /**
     * A leading # is dropped and the rest trimmed, so "#2" and "# 2" give 2 and "#layer0" gives
     * -1. "-3" parses to -3, and callers reject it through their >= 0 checks.
     */
    private static int parseTextureRef(@NotNull String ref) {
        String s = ref.startsWith("#") ? ref.substring(1) : ref;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The integer-keyed texture slots by slot number. */
    private static @NotNull TreeMap<Integer, String> numberedSlots(@Nullable Map<String, String> textures) {
        TreeMap<Integer, String> byIndex = new TreeMap<>();
        if (textures == null)
            return byIndex;

        for (var e : textures.entrySet()) {
            // Only integer-keyed slots are taken.
            int idx = parseTextureRef(e.getKey());
            // When two keys parse to the same number, such as "1" and "01", the one iterated last
            // wins.
            if (idx >= 0 && e.getValue() != null)
                byIndex.put(idx, e.getValue());
        }
        return byIndex;
    }

    /**
     * Maps the numbered texture slots to texture identifiers in index order.
     * A model with at most one such slot yields an empty list.
     */
    private static @NotNull List<class_2960> resolveTextureRefs(@NotNull TreeMap<Integer, String> byIndex) {
        // A single texture needs no per-cube list.
        if (byIndex.size() <= 1)
            return List.of();

        // Values go in ascending slot order, the same order as textureSlots, so a cube's
        // textureIndex selects its texture here. Gaps close up: slots 1 and 3 become entries 0 and
        // 1.
        List<class_2960> refs = new ArrayList<>(byIndex.size());
        for (var value : byIndex.values())
            refs.add(toTextureIdentifier(value));
        return List.copyOf(refs);
    }

    /**
     * Only the first colon splits namespace from path: "block/stone" becomes namespace minecraft
     * with path textures/block/stone.png, and "mod:item/gem" becomes mod with
     * textures/item/gem.png.
     */
    private static class_2960 toTextureIdentifier(@NotNull String ref) {
        String ns = "minecraft";
        String path = ref;

        int colon = ref.indexOf(':');
        if (colon >= 0) {
            ns = ref.substring(0, colon);
            path = ref.substring(colon + 1);
        }

        return class_2960.method_60655(ns, "textures/" + path + ".png");
    }

    /**
     * east and west map the opposite way to GeoJsonParser.directionFromName, because
     * compileElement mirrors X. The file's east face, at larger X, lands at minX, which is where
     * facePositions puts field_11039.
     */
    private static @Nullable class_2350 mapFaceDirection(@NotNull String name) {
        return switch (name) {
            case "east" -> class_2350.field_11039;
            case "west" -> class_2350.field_11034;
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "up" -> class_2350.field_11036;
            case "down" -> class_2350.field_11033;
            default -> null;
        };
    }

    private static CompiledModel.@NotNull Quad buildFace(@NotNull class_2350 dir, float minX, float maxX,
                                            float minY, float maxY,
                                            float minZ, float maxZ,
                                            JavaItemModelFile.@NotNull FaceDto face) {
        Vector3f[] pos = facePositions(dir, minX, maxX, minY, maxY, minZ, maxZ);

        // UVs stay on the 0..16 grid until the final divide, whatever texture_size declares; uv
        // [0, 0, 8, 8] ends as 0..0.5.
        float u1 = face.uv()[0], v1 = face.uv()[1];
        float u2 = face.uv()[2], v2 = face.uv()[3];

        // Map the [u1, v1, u2, v2] rectangle onto the four corner positions:
        // vtx0=(u1,v1), vtx1=(u1,v2), vtx2=(u2,v2), vtx3=(u2,v1).
        float[][] baseUv = new float[][]{{u1, v1}, {u1, v2}, {u2, v2}, {u2, v1}};

        // Each 90° of face rotation shifts the UV corners by one vertex.
        int rotation = face.rotation() != null ? face.rotation() : 0;
        // Integer division ignores partial turns, and the double modulo keeps negative values in
        // range: 90 gives 1, 270 and -90 give 3, 45 gives 0.
        int shift = ((rotation / 90) % 4 + 4) % 4;
        float[][] rotatedUv = new float[4][];
        // With shift 1, vertex 0 takes (u1, v2) and vertex 3 takes (u1, v1), moving each corner's
        // UV one vertex along.
        for (int i = 0; i < 4; i++)
            rotatedUv[i] = baseUv[(i + shift) % 4];

        CompiledModel.Vertex[] vertices = new CompiledModel.Vertex[4];
        for (int i = 0; i < 4; i++)
            vertices[i] = new CompiledModel.Vertex(pos[i], rotatedUv[i][0] / UV_GRID, rotatedUv[i][1] / UV_GRID);

        Vector3f worldNormal = dir.method_23955();
        // The normal's Y is negated to match the Y-down positions (the file's up face lies at minY).
        return new CompiledModel.Quad(vertices, new Vector3f(worldNormal.x, -worldNormal.y, worldNormal.z), dir);
    }

    /**
     * Side faces list their corners at minY, maxY, maxY, minY, so buildFace's v1 edge sits at the
     * top in the Y-down frame. Up and down use the minY and maxY planes, and field_11039 and
     * field_11034 use the minX and maxX planes.
     */
    private static Vector3f @NotNull [] facePositions(@NotNull class_2350 dir,
                                                        float minX, float maxX,
                                                        float minY, float maxY,
                                                        float minZ, float maxZ) {
        return switch (dir) {
            case field_11043 -> new Vector3f[]{
                    new Vector3f(minX, minY, minZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, minY, minZ)};
            case field_11035 -> new Vector3f[]{
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(minX, minY, maxZ)};
            case field_11039 -> new Vector3f[]{
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, maxY, maxZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(minX, minY, minZ)};
            case field_11034 -> new Vector3f[]{
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(maxX, minY, maxZ)};
            case field_11036 -> new Vector3f[]{
                    new Vector3f(maxX, minY, minZ),
                    new Vector3f(maxX, minY, maxZ),
                    new Vector3f(minX, minY, maxZ),
                    new Vector3f(minX, minY, minZ)};
            case field_11033 -> new Vector3f[]{
                    new Vector3f(maxX, maxY, maxZ),
                    new Vector3f(maxX, maxY, minZ),
                    new Vector3f(minX, maxY, minZ),
                    new Vector3f(minX, maxY, maxZ)};
        };
    }

}
