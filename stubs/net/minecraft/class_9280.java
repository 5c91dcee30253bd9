// Stand-in for Minecraft 1.21.1 (client): CustomModelDataComponent. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The custom model data of a stack; comp_2382 is its int value. */
public record class_9280(int comp_2382) {
}
