// Stand-in for Minecraft 1.21.1 (client): ResourceType. Not the game's code; written from the mod's calls.
package net.minecraft;

public enum class_3264 {
    /** CLIENT_RESOURCES */
    field_14188
}
