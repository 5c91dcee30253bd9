// Stand-in for Fabric API: SimpleSynchronousResourceReloadListener. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

/** A reload listener with an id that reloads synchronously. */
public interface SimpleSynchronousResourceReloadListener {
    class_2960 getFabricId();

    /** reload(manager) */
    void method_14491(class_3300 manager);
}
