// Stand-in for Minecraft 1.21.1 (client): TextureManager. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the textures registered under each id (a later registration replaces the earlier one). */
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new LinkedHashMap<>();

    public class_1060() {
    }

    /** registerTexture(id, texture) */
    public synchronized void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    /** Stand-in getter: a snapshot of the registered textures. */
    public synchronized Map<class_2960, class_1043> textures() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(textures));
    }
}
