// Stand-in for Minecraft 1.21.1 (client): DynamicRegistryManager, the registry view a world hands out (the mod never names this type; it only passes it to ItemStack.method_57360). Not the game's code.
package net.minecraft;

public final class class_5455 {
    class_5455() {
    }

    /** The item registry this view resolves item ids against. */
    class_2378<class_1792> items() {
        return class_7923.field_41178;
    }
}
