// Stand-in for Minecraft 1.21.1 (client): ClientPlayerEntity. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The local player. Messages sent to it are recorded for drivers and tests. */
public class class_746 extends class_742 {
    /** Stand-in record: chat messages (overlay = false), as plain strings, in order. */
    public final List<String> chatLines = new CopyOnWriteArrayList<>();
    /** Stand-in record: action-bar messages (overlay = true), as plain strings, in order. */
    public final List<String> overlayLines = new CopyOnWriteArrayList<>();

    public class_746(class_638 world, UUID uuid) {
        super(world, uuid);
    }

    /** sendMessage(text, overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        (overlay ? overlayLines : chatLines).add(message.getString());
    }
}
