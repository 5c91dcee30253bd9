// Stand-in for Minecraft 1.21.1 (client): Text. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

/** A plain literal text. */
public final class class_2561 {
    private static final class_2561 EMPTY = new class_2561("");

    private final String string;

    private class_2561(String string) {
        this.string = Objects.requireNonNull(string, "string");
    }

    /** literal(string) */
    public static class_2561 method_43470(String string) {
        return new class_2561(string);
    }

    /** empty() */
    public static class_2561 method_43473() {
        return EMPTY;
    }

    public String getString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2561 t && t.string.equals(string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
