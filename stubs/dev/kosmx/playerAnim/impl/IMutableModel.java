// Stand-in for playerAnimator: IMutableModel. Not playerAnimator's code; written from the mod's calls.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.SetableSupplier;

/** A model that carries the emote supplier of the player it is drawn for. */
public interface IMutableModel {
    void setEmoteSupplier(SetableSupplier<AnimationProcessor> emoteSupplier);

    SetableSupplier<AnimationProcessor> getEmoteSupplier();
}
