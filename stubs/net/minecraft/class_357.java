// Stand-in for Minecraft 1.21.1 (client): SliderWidget. Not the game's code; written from the mod's calls.
package net.minecraft;

/** A slider: a rectangle, a message and a value in [0, 1] that subclasses label and apply. */
public abstract class class_357 {
    private final int x, y, width, height;
    private class_2561 message;
    /** value, 0..1 */
    public double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    /** setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }

    /** isMouseOver: inside the rectangle (left/top edges inclusive, right/bottom exclusive). */
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Stand-in getters for the rectangle. */
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
