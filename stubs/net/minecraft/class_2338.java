// Stand-in for Minecraft 1.21.1 (client): BlockPos (with Mutable). Not the game's code; written from the mod's calls.
package net.minecraft;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** Mutable: a block position that can be moved in place. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        /** set(x, y, z) */
        public class_2339 method_10103(int x, int y, int z) {
            setCoords(x, y, z);
            return this;
        }
    }
}
