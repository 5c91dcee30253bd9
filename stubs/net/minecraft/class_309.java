// Stand-in for Minecraft 1.21.1 (client): Keyboard. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The keyboard; it keeps the clipboard text. */
public class class_309 {
    private String clipboard = "";

    class_309() {
    }

    /** setClipboard */
    public void method_1455(String text) {
        this.clipboard = text;
    }

    /** Stand-in getter: the clipboard text last set. */
    public String clipboard() {
        return clipboard;
    }
}
