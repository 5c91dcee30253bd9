// Stand-in for playerAnimator: IBendHelper. Not playerAnimator's code; the mod only probes this class by name.
package dev.kosmx.playerAnim.impl.animation;

public interface IBendHelper {
}
