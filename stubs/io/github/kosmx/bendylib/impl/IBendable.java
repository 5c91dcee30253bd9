// Stand-in for bendy-lib: bendable shape contract and its planes. Not bendy-lib's code; written from equipmentlib's calls.
package io.github.kosmx.bendylib.impl;

import org.joml.Vector3f;

/** A shape bent around (getBendX, getBendY, getBendZ) between a base plane and an other-side plane. */
public interface IBendable {
    float getBendX();
    float getBendY();
    float getBendZ();

    Plane getBasePlane();
    Plane getOtherSidePlane();

    /** Distance between the base plane and the other-side plane. */
    float bendHeight();

    /** A plane through a point with a unit normal; distanceTo is the signed distance along the normal. */
    class Plane {
        public Vector3f normal;
        private final float normDistance;

        public Plane(Vector3f normal, Vector3f point) {
            this.normal = new Vector3f(normal).normalize();
            this.normDistance = -this.normal.dot(point);
        }

        public float distanceTo(Vector3f pos) {
            return this.normal.dot(pos) + this.normDistance;
        }
    }
}
