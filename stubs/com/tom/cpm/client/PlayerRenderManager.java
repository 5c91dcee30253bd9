// Stand-in for Customizable Player Models: the entry point equipmentlib's CpmTransformBridge finds by reflection. Not CPM's code; written from equipmentlib's calls.
package com.tom.cpm.client;

import net.minecraft.class_4587;
import net.minecraft.class_630;

public final class PlayerRenderManager {
    private PlayerRenderManager() {}

    /**
     * Applies the part's own transform (pivot and rotation) to the matrix stack and answers true;
     * false, touching nothing, when the arguments are not a class_630 and a class_4587.
     */
    public static boolean applyExternalPartTransform(Object part, Object matrices) {
        if (part instanceof class_630 modelPart && matrices instanceof class_4587 stack) {
            modelPart.method_22703(stack);
            return true;
        }
        return false;
    }
}
