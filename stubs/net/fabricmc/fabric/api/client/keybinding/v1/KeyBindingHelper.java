// Stand-in for Fabric API: KeyBindingHelper. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    /** Keeps the binding and returns it. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(java.util.Objects.requireNonNull(keyBinding, "keyBinding"));
        return keyBinding;
    }

    /** Stand-in getter: the registered bindings, in registration order. */
    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }
}
