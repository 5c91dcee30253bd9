// Stand-in for Minecraft 1.21.1 (client): LivingEntityRenderer. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Holds the entity model and serves as the context of its feature renderers. */
public class class_922<T extends class_1309, M extends class_583<T>> implements class_3883<T, M> {
    private final M model;

    public class_922(M model) {
        this.model = model;
    }

    /** getModel */
    public M method_4038() {
        return model;
    }

    @Override
    public M method_17165() {
        return model;
    }
}
