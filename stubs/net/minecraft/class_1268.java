// Stand-in for Minecraft 1.21.1 (client): Hand. Not the game's code; written from the mod's calls.
package net.minecraft;

public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}
