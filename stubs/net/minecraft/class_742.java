// Stand-in for Minecraft 1.21.1 (client): AbstractClientPlayerEntity. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.UUID;

/** A player as the client sees it (the local one or another player). */
public class class_742 extends class_1309 {
    public class_742(class_638 world, UUID uuid) {
        super(world, uuid);
    }
}
