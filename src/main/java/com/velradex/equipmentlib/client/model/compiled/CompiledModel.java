package com.velradex.equipmentlib.client.model.compiled;

import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * bones and parentIndices must keep the same length and order, and every parent index other than
 * -1 must point into bones.
 */
public record CompiledModel(
        int textureWidth,
        int textureHeight,
        @NotNull List<CompiledBone> bones,
        @Nullable HeadDisplay headDisplay,
        // Per-bone parent index, parallel to `bones`.
        // -1 means the bone is a root (no compiled ancestor).
        int @NotNull [] parentIndices,
        // Texture resource ids, indexed by CompiledCube.textureIndex.
        @NotNull List<class_2960> textureRefs
) {
    // Parent index of a bone, or -1 when out of range or a root
    public int parentIndex(int boneIdx) {
        return boneIdx >= 0 && boneIdx < parentIndices.length ? parentIndices[boneIdx] : -1;
    }

    @Override
    public @NotNull List<CompiledBone> bones() {
        return bones;
    }

    @Override
    public @Nullable HeadDisplay headDisplay() {
        return headDisplay;
    }

    @Override
    public @NotNull List<class_2960> textureRefs() {
        return textureRefs;
    }

    /**
     * Head display transform: translation, rotation and scale.
     */
    public record HeadDisplay(float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
    }

    /**
     * The pivot and rotation vectors are mutable and returned as stored, so changing them alters
     * the shared compiled bone.
     */
    public record CompiledBone(
            @NotNull String name,                   // bone name, "<unnamed>" when absent
            @NotNull AttachmentTarget target,       // anchor the bone is attached to
            @NotNull AttachmentTarget.Role role,    // role derived from the bone name
            boolean bendable,                       // false for HEAD and WORLD
            @Nullable class_2350 bendDir,           // null for non-bendable bones
            @NotNull Vector3f pivot,                // bone pivot relative to the vanilla part pivot
            @NotNull Vector3f rotation,             // bone rotation in radians
            @NotNull List<CompiledCube> cubes
    ) {
        /**
         * Exact float comparison: any nonzero component, however small, counts as a rotation.
         */
        public boolean hasRotation() {
            return rotation.x != 0f || rotation.y != 0f || rotation.z != 0f;
        }

        public boolean hasPivot() {
            return pivot.x != 0f || pivot.y != 0f || pivot.z != 0f;
        }

        @Override
        public @NotNull String name() {
            return name;
        }

        @Override
        public @NotNull AttachmentTarget target() {
            return target;
        }

        @Override
        public @NotNull AttachmentTarget.Role role() {
            return role;
        }

        @Override
        public @Nullable class_2350 bendDir() {
            return bendDir;
        }

        @Override
        public @NotNull Vector3f pivot() {
            return pivot;
        }

        @Override
        public @NotNull Vector3f rotation() {
            return rotation;
        }

        @Override
        public @NotNull List<CompiledCube> cubes() {
            return cubes;
        }
    }

    // Bend data built by BendyCuboidBridge.buildCubeBend().
    public static final class CubeBendData {
        public final @NotNull class_2350 bendDir;
        // Cube bounds in bone-local space (pivot already subtracted).
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Bounds are stored as given, with no check that each min is at most its max.
         */
        public CubeBendData(@NotNull class_2350 bendDir,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ) {
            this.bendDir = bendDir;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    public record CompiledCube(
            @Nullable Vector3f pivot,        // cube pivot minus bone pivot, Y negated; null when cube has no own rotation
            @NotNull Vector3f rotation,      // cube rotation in radians (zero when absent)
            @Nullable CubeBendData bend,     // null for non-bendable bones and cubes with their own rotation
            @Nullable Quad @NotNull [] quads, // entries indexed by direction ordinal; null for faces without UV
            // Index into the model's textureRefs list.
            int textureIndex
    ) {
        /**
         * True exactly when the compiler found a nonzero cube rotation together with a pivot. Such
         * cubes never get bend data.
         */
        public boolean hasOwnTransform() {
            return pivot != null;
        }

        @Override
        public @Nullable Vector3f pivot() {
            return pivot;
        }

        @Override
        public @NotNull Vector3f rotation() {
            return rotation;
        }

        @Override
        public @Nullable CubeBendData bend() {
            return bend;
        }

        @Override
        public @Nullable Quad @NotNull [] quads() {
            // The array is returned as stored, not copied, so writing into it changes this cube.
            // Record equality compares it by reference, not by content.
            return quads;
        }
    }

    /**
     * The quad's vertex array is also returned without copying.
     */
    public record Quad(@NotNull Vertex @NotNull [] vertices, @NotNull Vector3f normal, @NotNull class_2350 direction) {
        @Override
        public @NotNull Vertex @NotNull [] vertices() {
            return vertices;
        }

        @Override
        public @NotNull Vector3f normal() {
            return normal;
        }

        @Override
        public @NotNull class_2350 direction() {
            return direction;
        }
    }

    /**
     * uvX and uvY are already divided by the texture size. For example, 16 px on a 64 px wide
     * texture gives 0.25.
     */
    public record Vertex(@NotNull Vector3f pos, float uvX, float uvY) {
        @Override
        public @NotNull Vector3f pos() {
            return pos;
        }
    }
}
