// Stand-in for Fabric API: FabricItemGroup. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.class_1761;

public final class FabricItemGroup {
    private FabricItemGroup() {
    }

    /** A fresh item-group builder. */
    public static class_1761.Builder builder() {
        return new class_1761.Builder();
    }
}
