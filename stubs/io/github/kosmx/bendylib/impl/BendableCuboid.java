// Stand-in for bendy-lib: bendable cuboid. Not bendy-lib's code; written from equipmentlib's calls.
package io.github.kosmx.bendylib.impl;

import io.github.kosmx.bendylib.ICuboidBuilder;

import net.minecraft.class_2350;

import org.joml.Vector3f;

/**
 * A box (extents = corner .. corner + size, grown by extra on every side) bent along a direction.
 * The bend centre is the box centre. Both planes are perpendicular to the direction, with the
 * direction's unit vector as normal: the base plane through the end the direction vector reaches
 * (UP: max y, DOWN: min y, as in equipmentlib's BendyCuboidBridge), the other-side plane through
 * the opposite end.
 */
public class BendableCuboid implements IBendable {
    private final float minX, minY, minZ, maxX, maxY, maxZ;
    private final Plane basePlane;
    private final Plane otherSidePlane;
    private final float bendHeight;

    protected BendableCuboid(class_2350 direction, float minX, float minY, float minZ,
                             float maxX, float maxY, float maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;

        Vector3f unit = new Vector3f(direction.method_10163().method_10263(),
                direction.method_10163().method_10264(), direction.method_10163().method_10260());
        Vector3f centre = new Vector3f(getBendX(), getBendY(), getBendZ());
        Vector3f half = new Vector3f((maxX - minX) / 2f, (maxY - minY) / 2f, (maxZ - minZ) / 2f);
        // Half-length of the box along the direction's axis.
        float halfAlong = Math.abs(unit.x) * half.x + Math.abs(unit.y) * half.y + Math.abs(unit.z) * half.z;
        Vector3f baseEnd = new Vector3f(unit).mul(halfAlong).add(centre);
        Vector3f otherEnd = new Vector3f(unit).mul(-halfAlong).add(centre);
        this.basePlane = new Plane(unit, baseEnd);
        this.otherSidePlane = new Plane(unit, otherEnd);
        this.bendHeight = 2f * halfAlong;
    }

    @Override public float getBendX() { return (this.minX + this.maxX) / 2f; }
    @Override public float getBendY() { return (this.minY + this.maxY) / 2f; }
    @Override public float getBendZ() { return (this.minZ + this.maxZ) / 2f; }

    @Override public Plane getBasePlane() { return this.basePlane; }
    @Override public Plane getOtherSidePlane() { return this.otherSidePlane; }

    @Override public float bendHeight() { return this.bendHeight; }

    /** Builds a BendableCuboid bent along the direction set before build. */
    public static class Builder implements ICuboidBuilder<BendableCuboid> {
        private class_2350 direction;

        public Builder setDirection(class_2350 direction) {
            this.direction = direction;
            return this;
        }

        @Override
        public BendableCuboid build(ICuboidBuilder.Data data) {
            if (this.direction == null)
                throw new IllegalStateException("bend direction not set");
            return new BendableCuboid(this.direction,
                    data.x - data.extraX, data.y - data.extraY, data.z - data.extraZ,
                    data.x + data.sizeX + data.extraX, data.y + data.sizeY + data.extraY, data.z + data.sizeZ + data.extraZ);
        }
    }
}
