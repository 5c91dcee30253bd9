// Stand-in for Minecraft 1.21.1 (client): DrawContext. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Records what is drawn, in order, for drivers and tests to read. */
public class class_332 {
    /** A text drawn with shadow. */
    public record DrawnText(String text, int x, int y, int color) {}

    /** A filled rectangle. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    /** Stand-in record: texts drawn, in order. */
    public final List<DrawnText> texts = new ArrayList<>();
    /** Stand-in record: rectangles filled, in order. */
    public final List<Fill> fills = new ArrayList<>();

    public class_332() {
    }

    /** drawTextWithShadow(textRenderer, text, x, y, color) */
    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        texts.add(new DrawnText(text.getString(), x, y, color));
    }

    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }
}
