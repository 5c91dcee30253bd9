// Stand-in for Minecraft 1.21.1 (client): Items. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The game's items the mod names, registered under "minecraft:<name>" (names chosen for the stand-in). */
public final class class_1802 {
    /** The item the mod uses as its item-group icon; registered as "minecraft:item_8759". */
    public static final class_1792 field_8759 = register("item_8759", new class_1792(new class_1792.class_1793()));
    /** shield; registered as "minecraft:shield". */
    public static final class_1792 field_8255 = register("shield", new class_1792(new class_1792.class_1793()));

    private class_1802() {
    }

    private static class_1792 register(String name, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", name), item);
    }

    /** Loading this class registers its items; the registry calls this when it is created. */
    static void bootstrap() {
    }
}
