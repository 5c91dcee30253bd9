// Stand-in for Minecraft 1.21.1 (client): ArmorMaterial. Not the game's code; written from the mod's calls.
package net.minecraft;

/** An armor material; the mod only passes it through, so it carries nothing. */
public final class class_1741 {
    public class_1741() {
    }
}
