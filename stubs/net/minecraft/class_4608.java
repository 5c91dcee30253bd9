// Stand-in for Minecraft 1.21.1 (client): OverlayTexture. Not the game's code; written from the mod's calls.
package net.minecraft;

public final class class_4608 {
    /** Default overlay: packed overlay coordinates u = 0, v = 10 (v in the high 16 bits). */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
