// Stand-in for Minecraft 1.21.1 (client): Registries. Not the game's code; written from the mod's calls.
package net.minecraft;

public final class class_7923 {
    /** ITEM */
    public static final class_2378<class_1792> field_41178 = new class_2378<>("item");
    /** ITEM_GROUP */
    public static final class_2378<class_1761> field_44687 = new class_2378<>("item_group");

    static {
        // The game's own items are in the item registry as soon as it exists.
        class_1802.bootstrap();
    }

    private class_7923() {
    }
}
