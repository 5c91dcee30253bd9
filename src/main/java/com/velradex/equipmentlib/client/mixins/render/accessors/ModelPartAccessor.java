package com.velradex.equipmentlib.client.mixins.render.accessors;

import java.util.List;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to vanilla {@link class_630} internals. */
@Mixin(class_630.class)
public interface ModelPartAccessor {
    /** The part's cuboids. */
    @Accessor("cuboids")
    List<class_630.class_628> equipmentlib$getCuboids();
}
