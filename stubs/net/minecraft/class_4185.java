// Stand-in for Minecraft 1.21.1 (client): ButtonWidget (with its builder). Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

/** A button: a rectangle, a message and an action run on press. */
public class class_4185 {
    private final int x, y, width, height;
    private final class_2561 message;
    private final PressAction onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, PressAction onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    /** onPress: runs the action. */
    public void method_25306() {
        onPress.onPress(this);
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    /** Stand-in getters for the rectangle. */
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    @FunctionalInterface
    public interface PressAction {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_2561 message;
        private final PressAction onPress;
        private int x, y, width = 150, height = 20;

        private Builder(class_2561 message, PressAction onPress) {
            this.message = Objects.requireNonNull(message, "message");
            this.onPress = Objects.requireNonNull(onPress, "onPress");
        }

        /** dimensions(x, y, width, height) */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
