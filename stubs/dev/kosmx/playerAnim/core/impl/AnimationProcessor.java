// Stand-in for playerAnimator: AnimationProcessor. Not playerAnimator's code; written from the mod's calls.
package dev.kosmx.playerAnim.core.impl;

import dev.kosmx.playerAnim.core.util.Pair;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running emote of a player, reduced to what the mod reads: whether it is active, the frame's
 * tick delta, and the bend (axis, amount; radians) of each part "body", "rightArm", "leftArm",
 * "rightLeg", "leftLeg". A host driver sets these with setActive and setBend; unset bends are (0, 0).
 */
public class AnimationProcessor {
    private static final Set<String> PARTS = Set.of("body", "rightArm", "leftArm", "rightLeg", "leftLeg");

    private final Map<String, Pair<Float, Float>> bends = new ConcurrentHashMap<>();
    private volatile boolean active;
    private volatile float tickDelta;

    public AnimationProcessor() {
    }

    public boolean isActive() {
        return active;
    }

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    /** The bend of a part as (axis, amount); throws for a part name not in the five above. */
    public Pair<Float, Float> getBend(String part) {
        checkPart(part);
        return bends.getOrDefault(part, new Pair<>(0f, 0f));
    }

    /** Stand-in hook: starts or stops the emote. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Stand-in hook: sets the bend of a part. */
    public void setBend(String part, float axis, float amount) {
        checkPart(part);
        bends.put(part, new Pair<>(axis, amount));
    }

    /** Stand-in getter: the tick delta last set. */
    public float getTickDelta() {
        return tickDelta;
    }

    private static void checkPart(String part) {
        if (!PARTS.contains(part)) throw new IllegalArgumentException("unknown body part " + part);
    }
}
