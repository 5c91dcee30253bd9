// Stand-in for Minecraft 1.21.1 (client): HeldItemFeatureRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** The held-item layer; it keeps the held-item renderer it draws with. */
public class class_989<T extends class_1309, M extends class_583<T> & class_3881> extends class_3887<T, M> {
    private final class_759 heldItemRenderer;

    public class_989(class_3883<T, M> context, class_759 heldItemRenderer) {
        super(context);
        this.heldItemRenderer = heldItemRenderer;
    }

    /** Stand-in getter: the held-item renderer passed in. */
    public class_759 heldItemRenderer() {
        return heldItemRenderer;
    }
}
