// Stand-in for Minecraft 1.21.1 (client): Screen. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen with a title and child widgets. MinecraftClient.method_1507 sets client, size and text
 * renderer, then runs method_25426. The shift / control state is a pair of static flags a driver sets.
 */
public abstract class class_437 {
    /** Stand-in: whether shift is held (read by method_25442). */
    public static boolean shiftDown;
    /** Stand-in: whether control is held (read by method_25441). */
    public static boolean controlDown;

    /** title */
    public final class_2561 field_22785;
    /** client */
    public class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    public class_327 field_22793;

    private final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init: adds the widgets; empty by default. */
    protected void method_25426() {
    }

    /** render: the background, then every button and slider child (a fill and its message). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (Object child : children) {
            if (child instanceof class_4185 b) drawWidget(context, b.getX(), b.getY(), b.getWidth(), b.getHeight(), b.method_25369());
            else if (child instanceof class_357 s) drawWidget(context, s.getX(), s.getY(), s.getWidth(), s.getHeight(), s.method_25369());
        }
    }

    private void drawWidget(class_332 context, int x, int y, int w, int h, class_2561 message) {
        context.method_25294(x, y, x + w, y + h, 0xFF404040);
        context.method_27535(field_22793, message, x + 4, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    /** renderBackground: a dark translucent fill over the whole screen. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** close: the client shows no screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** addDrawableChild: keeps the child and returns it. */
    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** clearAndInit */
    protected void method_41843() {
        children.clear();
        method_25426();
    }

    /** Stand-in: (re)initialises the screen for a client and size, as method_1507 does. */
    void initFor(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.textRenderer();
        children.clear();
        method_25426();
    }

    /** mouseScrolled: not handled by default. */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** hasShiftDown */
    public static boolean method_25442() {
        return shiftDown;
    }

    /** hasControlDown */
    public static boolean method_25441() {
        return controlDown;
    }

    /** Stand-in getter: the children added since the last init, in order. */
    public List<Object> children() {
        return Collections.unmodifiableList(children);
    }
}
