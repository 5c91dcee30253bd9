// Stand-in for bendy-lib: cuboid builder contract and its box description. Not bendy-lib's code; written from equipmentlib's calls.
package io.github.kosmx.bendylib;

/** Builds a cuboid of type C from a box description. */
public interface ICuboidBuilder<C> {
    C build(Data data);

    /** A box: corner (x, y, z), size, dilation on each side (extra), texture placement. */
    class Data {
        public float x, y, z;
        public float sizeX, sizeY, sizeZ;
        public float extraX, extraY, extraZ;
        public int u, v;
        public boolean mirror;
        public int textureWidth, textureHeight;
        /** Kept as given; the stand-in's bend centre is the box centre. */
        public int pivot;
    }
}
