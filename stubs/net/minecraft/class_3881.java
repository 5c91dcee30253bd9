// Stand-in for Minecraft 1.21.1 (client): ModelWithArms. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Marker for models that have arms (the mod only uses it as a type bound). */
public interface class_3881 {
}
