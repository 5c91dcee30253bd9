// Stand-in for Minecraft 1.21.1 (client): Resource. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

/** A found resource; each method_14482 call opens a fresh stream. */
public class class_3298 {
    private final Opener opener;

    public class_3298(Opener opener) {
        this.opener = opener;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return opener.open();
    }

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
