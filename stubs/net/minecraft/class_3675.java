// Stand-in for Minecraft 1.21.1 (client): InputUtil (with Type). Not the game's code; written from the mod's calls.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Type of a key code. */
    public enum class_307 {
        /** KEYSYM */
        field_1668
    }
}
