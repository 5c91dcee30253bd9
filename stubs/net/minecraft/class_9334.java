// Stand-in for Minecraft 1.21.1 (client): DataComponentTypes. Not the game's code; written from the mod's calls.
package net.minecraft;

public final class class_9334 {
    /** CUSTOM_MODEL_DATA */
    public static final class_9331<class_9280> field_49637 = new class_9331<>(class_2960.method_60655("minecraft", "custom_model_data"));

    private class_9334() {
    }
}
