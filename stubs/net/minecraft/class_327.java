// Stand-in for Minecraft 1.21.1 (client): TextRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The client's text renderer; screens only pass it to DrawContext, which records the text. */
public final class class_327 {
    class_327() {
    }
}
