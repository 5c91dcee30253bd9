// Stand-in for Minecraft 1.21.1 (client): LivingEntity. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    /** body yaw, degrees */
    public float field_6283;

    public class_1309(class_638 world, UUID uuid) {
        super(world, uuid);
    }

    /** getBodyYaw */
    public float method_43078() {
        return field_6283;
    }
}
