// Stand-in for Minecraft 1.21.1 (client): BipedEntityModel. Not the game's code; written from the mod's calls.
package net.minecraft;

import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.SetableSupplier;
import dev.kosmx.playerAnim.impl.IMutableModel;

/**
 * A humanoid model built from a root part with children head, hat, body, right_arm, left_arm,
 * right_leg and left_leg. Implements playerAnimator's IMutableModel itself, as its mixin would.
 */
public class class_572<T extends class_1309> extends class_583<T> implements class_3881, IMutableModel {
    /** head */
    public final class_630 field_3398;
    /** hat */
    public final class_630 field_3394;
    /** body */
    public final class_630 field_3391;
    /** right arm */
    public final class_630 field_3401;
    /** left arm */
    public final class_630 field_27433;
    /** right leg */
    public final class_630 field_3392;
    /** left leg */
    public final class_630 field_3397;
    /** sneaking */
    public boolean field_3400;

    private SetableSupplier<AnimationProcessor> emoteSupplier = new SetableSupplier<>();

    public class_572(class_630 root) {
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /**
     * copyStateTo: gives {@code other} this model's part transforms and sneaking flag, and hands it
     * this model's emote supplier (playerAnimator's part in the game).
     */
    public void method_2818(class_572<T> other) {
        other.field_3398.method_17138(this.field_3398);
        other.field_3394.method_17138(this.field_3394);
        other.field_3391.method_17138(this.field_3391);
        other.field_3401.method_17138(this.field_3401);
        other.field_27433.method_17138(this.field_27433);
        other.field_3392.method_17138(this.field_3392);
        other.field_3397.method_17138(this.field_3397);
        other.field_3400 = this.field_3400;
        other.setEmoteSupplier(this.emoteSupplier);
    }

    /** Renders head, hat, body, arms and legs. */
    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        field_3398.method_22699(matrices, vertices, light, overlay, color);
        field_3394.method_22699(matrices, vertices, light, overlay, color);
        field_3391.method_22699(matrices, vertices, light, overlay, color);
        field_3401.method_22699(matrices, vertices, light, overlay, color);
        field_27433.method_22699(matrices, vertices, light, overlay, color);
        field_3392.method_22699(matrices, vertices, light, overlay, color);
        field_3397.method_22699(matrices, vertices, light, overlay, color);
    }

    @Override
    public void setEmoteSupplier(SetableSupplier<AnimationProcessor> emoteSupplier) {
        this.emoteSupplier = emoteSupplier;
    }

    @Override
    public SetableSupplier<AnimationProcessor> getEmoteSupplier() {
        return emoteSupplier;
    }
}
