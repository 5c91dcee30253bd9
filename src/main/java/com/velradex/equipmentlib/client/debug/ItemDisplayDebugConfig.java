/*
 * Holds display transforms for items: one fixed shield pose plus mutable hand, back, head and hip
 * poses. Each pose is a translation, three rotations and a scale. HandPoseDebugScreen edits the
 * hand values at run time and can print them with dumpHand or restore them from the shield pose
 * with resetHandToShield.
 */
package com.velradex.equipmentlib.client.debug;

import java.util.Locale;

/**
 * The hand, back, head and hip fields must stay non-final because the debug screens edit them.
 */
@SuppressWarnings("CanBeFinal")
public final class ItemDisplayDebugConfig {

    /**
     * The private constructor prevents instances; all state is static.
     */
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

    /** Inward shift after the hand chain, per side. */
    public static float txHandLeftIn = 0.0f;
    public static float txHandRightIn = 0.0f;

    /** Back pose; starts at the shield pose above. */
    public static float txBackHand = tx;
    public static float tyBackHand = ty;
    public static float tzBackHand = tz;
    public static float rotXBackHand = rotX;
    public static float rotYBackHand = rotY;
    public static float rotZBackHand = rotZ;
    public static float scaleBackHand = scale;

    /**
     * Head and hip start as the identity: no shift, no rotation and a scale of 1.
     */
    public static float txHead = 0.0f;
    public static float tyHead = 0.0f;
    public static float tzHead = 0.0f;
    public static float rotXHead = 0.0f;
    public static float rotYHead = 0.0f;
    public static float rotZHead = 0.0f;
    public static float scaleHead = 1.0f;

    public static float txHip = 0.0f;
    public static float tyHip = 0.0f;
    public static float tzHip = 0.0f;
    public static float rotXHip = 0.0f;
    public static float rotYHip = 0.0f;
    public static float rotZHip = 0.0f;
    public static float scaleHip = 1.0f;

    public static String dumpHand() {
        // A literal f follows each number, so the output reads as Java float literals that can be
        // pasted back as defaults, for example txHand=0.3100f. Rotations keep three decimals and
        // the other values keep four.
        return String.format(
                Locale.ROOT,
                "txHand=%.4ff, tyHand=%.4ff, tzHand=%.4ff; "
                        + "rotXHand=%.3ff, rotYHand=%.3ff, rotZHand=%.3ff; scaleHand=%.4ff",
                txHand, tyHand, tzHand, rotXHand, rotYHand, rotZHand, scaleHand
        );
    }

    /**
     * Copies the shield constants tx to scale above.
     */
    public static void resetHandToShield() {
        txHand = tx;
        tyHand = ty;
        tzHand = tz;
        rotXHand = rotX;
        rotYHand = rotY;
        rotZHand = rotZ;
        scaleHand = scale;
    }

}
