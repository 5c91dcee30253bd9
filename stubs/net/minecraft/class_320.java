// Stand-in for Minecraft 1.21.1 (client): Session. Not the game's code; written from the mod's calls.
package net.minecraft;

public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    /** getUsername */
    public String method_1676() {
        return username;
    }
}
