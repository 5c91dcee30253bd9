// Stand-in for Minecraft 1.21.1 (client): ModelTransformationMode. Not the game's code; written from the mod's calls.
package net.minecraft;

public enum class_811 {
    /** NONE */
    field_4315,
    /** THIRD_PERSON_LEFT_HAND */
    field_4323,
    /** HEAD */
    field_4316
}
