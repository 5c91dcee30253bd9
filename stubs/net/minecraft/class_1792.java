// Stand-in for Minecraft 1.21.1 (client): Item (with Settings). Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

public class class_1792 {
    public class_1792(class_1793 settings) {
        Objects.requireNonNull(settings, "settings");
    }

    /** getDefaultStack: a fresh stack of one. */
    public class_1799 method_7854() {
        return new class_1799(this, 1);
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id != null ? id.toString() : getClass().getSimpleName() + "(unregistered)";
    }

    /** Settings */
    public static class class_1793 {
        public class_1793() {
        }
    }
}
