// Stand-in for Minecraft 1.21.1 (client): MinecraftClient. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

/**
 * The client. A host driver constructs it (which installs it as the instance method_1551 returns,
 * replacing any earlier one) and sets field_1724 / field_1687 as the game would.
 */
public class class_310 {
    /** Stand-in: the window size screens are initialised with. */
    public static final int WINDOW_WIDTH = 480, WINDOW_HEIGHT = 270;

    private static volatile class_310 instance;

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** currentScreen */
    public class_437 field_1755;

    private final class_3300 resourceManager;
    private final class_320 session;
    private final class_918 itemRenderer = new class_918();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1060 textureManager = new class_1060();
    private final class_327 textRenderer = new class_327();

    public class_310(class_3300 resourceManager, String userName) {
        this.resourceManager = Objects.requireNonNull(resourceManager, "resourceManager");
        this.session = new class_320(userName);
        instance = this;
    }

    /** Stand-in: makes {@code client} the instance again, as a host driver switching clients would. */
    public static void install(class_310 client) {
        instance = client;
    }

    /** getInstance, or null before a driver constructed one. */
    public static class_310 method_1551() {
        return instance;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getBufferBuilders */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getSession */
    public class_320 method_1548() {
        return session;
    }

    /**
     * setScreen: null clears the current screen. Otherwise the screen becomes current and is
     * initialised with this client, the window size and the text renderer (children cleared, then
     * method_25426). The previous screen is not told anything.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.initFor(this, WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    class_327 textRenderer() {
        return textRenderer;
    }
}
