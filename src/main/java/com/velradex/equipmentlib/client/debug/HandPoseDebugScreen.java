/*
 * A debug screen for tuning the seven hand display values in ItemDisplayDebugConfig while the game
 * runs. NAMES, STEPS and the switch cases in get and add are parallel by index, so row i shows and
 * edits the same field; adding a field means extending all four together. Each row has a minus and
 * a plus button that shift its value by that row's step. A bottom row prints the values, restores
 * the shield preset or closes the screen. Every frame reads the fields directly, so the labels
 * always show current values.
 */
package com.velradex.equipmentlib.client.debug;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandPoseDebugScreen extends class_437 {

    private static final Logger LOG = LoggerFactory.getLogger(HandPoseDebugScreen.class);

    private static final String[] NAMES = {
            "txHand", "tyHand", "tzHand",
            "rotXHand", "rotYHand", "rotZHand",
            "scaleHand"
    };

    /**
     * Step per press: 0.01 for the three translations, 1 for the three rotations and 0.02 for
     * scale. Ten presses therefore move a translation by 0.1 and a rotation by 10.
     */
    private static final float[] STEPS = {
            0.01f, 0.01f, 0.01f,
            1f, 1f, 1f,
            0.02f
    };

    public HandPoseDebugScreen() {
        super(class_2561.method_43470("Hand Pose Debug (*Hand)"));
    }


    /**
     * Indexes outside 0 to 6 read as 0, and add leaves every field unchanged for them.
     */
    private static float get(final int i) {
        switch (i) {
            case 0:
                return ItemDisplayDebugConfig.txHand;
            case 1:
                return ItemDisplayDebugConfig.tyHand;
            case 2:
                return ItemDisplayDebugConfig.tzHand;
            case 3:
                return ItemDisplayDebugConfig.rotXHand;
            case 4:
                return ItemDisplayDebugConfig.rotYHand;
            case 5:
                return ItemDisplayDebugConfig.rotZHand;
            case 6:
                return ItemDisplayDebugConfig.scaleHand;
            default:
                return 0;
        }
    }

    /**
     * Writes straight into the static fields, so edits outlast the screen and are seen by any code
     * that reads the config.
     */
    private static void add(final int i, final float delta) {
        switch (i) {
            case 0:
                ItemDisplayDebugConfig.txHand += delta;
                return;
            case 1:
                ItemDisplayDebugConfig.tyHand += delta;
                return;
            case 2:
                ItemDisplayDebugConfig.tzHand += delta;
                return;
            case 3:
                ItemDisplayDebugConfig.rotXHand += delta;
                return;
            case 4:
                ItemDisplayDebugConfig.rotYHand += delta;
                return;
            case 5:
                ItemDisplayDebugConfig.rotZHand += delta;
                return;
            case 6:
                ItemDisplayDebugConfig.scaleHand += delta;
        }
    }


    @Override
    protected void method_25426() {
        // Rows start at y 30 and sit 24 apart, matching the labels drawn in the render method. Row
        // 3, rotXHand, is at y 102, with its text at y 108.
        int y = 30;
        for (int i = 0; i < NAMES.length; i++) {
            // The loop index is copied to a final local because the button lambdas capture it, and
            // Java only lets lambdas capture effectively final variables.
            final int idx = i;
            method_37063(
                    class_4185.method_46430(class_2561.method_43470("\u2212"), b -> add(idx, -STEPS[idx]))
                            .method_46434(16, y, 22, 20)
                            .method_46431()
            );
            method_37063(
                    class_4185.method_46430(class_2561.method_43470("+"), b -> add(idx, STEPS[idx]))
                            .method_46434(232, y, 22, 20)
                            .method_46431()
            );
            y += 24;
        }

        // After seven rows y is 198, and the extra 6 puts the action buttons at y 204, below the
        // last row.
        y += 6;
        method_37063(
                class_4185.method_46430(class_2561.method_43470("В чат (числа)"), b -> dump())
                        .method_46434(16, y, 110, 20)
                        .method_46431()
        );
        method_37063(
                class_4185.method_46430(class_2561.method_43470("Сброс = щит"), b -> ItemDisplayDebugConfig.resetHandToShield())
                        .method_46434(132, y, 110, 20)
                        .method_46431()
        );
        method_37063(
                class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> this.method_25419())
                        .method_46434(248, y, 70, 20)
                        .method_46431()
        );
    }

    /**
     * The client or player can be null outside a world, and then the values only reach the log.
     */
    private void dump() {
        final String s = ItemDisplayDebugConfig.dumpHand();
        LOG.info("[HandPose] {}", s);
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_7353(class_2561.method_43470("[HandPose] " + s), false);
        }
    }


    @Override
    public void method_25394(final class_332 context,
                             final int mouseX,
                             final int mouseY,
                             final float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // Draws the title passed to the constructor in opaque orange at the top left, above the
        // rows.
        context.method_27535(this.field_22793, this.field_22785, 16, 12, 0xFFFFAA00);

        int y = 30;
        for (int i = 0; i < NAMES.length; i++) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
            final String line = String.format(Locale.ROOT, "%s = %.4f", NAMES[i], get(i));
            context.method_27535(this.field_22793, class_2561.method_43470(line), 44, y + 6, 0xFFFFFFFF);
            y += 24;
        }
    }

    /**
     * Returning false keeps the game from pausing, so the world keeps ticking and rendering behind
     * the screen while values are edited.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

}
