package com.velradex.equipmentlib.client.debug;

import java.util.Locale;

/**
 * The hand fields must stay non-final because the debug screen edits them.
 */
@SuppressWarnings("CanBeFinal")
public final class ItemDisplayDebugConfig {

    private ItemDisplayDebugConfig() {
    }


    public static final float tx = -0.0436f;
    public static final float ty = 0.3401f;
    public static final float tz = 0.3663f;

    public static final float rotX = 0.0f;
    public static final float rotY = 174.767f;
    public static final float rotZ = 180.0f;

    public static final float scale = 1.4527f;

    public static float txHand = 0.31f;
    public static float tyHand = 0.24f;
    public static float tzHand = 0.69f;
    public static float rotXHand = 6.0f;
    public static float rotYHand = -1.0f;
    public static float rotZHand = 2.0f;
    public static float scaleHand = 1.0f;

    /**
     * The literal f after each placeholder gives Java-style floats, e.g. txHand=0.3100f. Rotations
     * use three decimals.
     */
    public static String dumpHand() {
        return String.format(
                Locale.ROOT,
                "txHand=%.4ff, tyHand=%.4ff, tzHand=%.4ff; "
                        + "rotXHand=%.3ff, rotYHand=%.3ff, rotZHand=%.3ff; scaleHand=%.4ff",
                txHand, tyHand, tzHand, rotXHand, rotYHand, rotZHand, scaleHand
        );
    }

    /**
     * These literals equal the tx to scale constants above, so change them together.
     */
    public static void resetHandToShield() {
        txHand = -0.0436f;
        tyHand = 0.3401f;
        tzHand = 0.3663f;
        rotXHand = 0.0f;
        rotYHand = 174.767f;
        rotZHand = 180.0f;
        scaleHand = 1.4527f;
    }

}
