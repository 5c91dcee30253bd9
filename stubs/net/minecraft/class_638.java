// Stand-in for Minecraft 1.21.1 (client): ClientWorld. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The client's world: a settable time, a registry view, and a settable "sky covered" flag. */
public class class_638 {
    /** Stand-in: world time in ticks, returned by method_8510; drivers set it. */
    public long time;
    /** Stand-in: when true, method_8311 reports the sky as not visible anywhere. */
    public boolean skyCovered;

    private final class_5455 registries = new class_5455();

    public class_638() {
    }

    /** getTime */
    public long method_8510() {
        return time;
    }

    /** getRegistryManager */
    public class_5455 method_30349() {
        return registries;
    }

    /** isSkyVisible(pos): true unless the driver marked the sky covered. */
    public boolean method_8311(class_2338 pos) {
        return !skyCovered;
    }
}
