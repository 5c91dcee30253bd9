// Stand-in for Minecraft 1.21.1 (client): VertexConsumerProvider. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Hands out a vertex consumer per render layer. */
@FunctionalInterface
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);
}
