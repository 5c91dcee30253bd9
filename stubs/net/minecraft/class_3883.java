// Stand-in for Minecraft 1.21.1 (client): FeatureRendererContext. Not the game's code; written from the mod's calls.
package net.minecraft;

/** What a feature renderer draws on: it hands out the entity model. */
public interface class_3883<T extends class_1297, M extends class_583<T>> {
    /** getModel */
    M method_17165();
}
