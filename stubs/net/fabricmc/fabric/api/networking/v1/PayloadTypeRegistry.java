// Stand-in for Fabric API: PayloadTypeRegistry. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Keeps the codec of each payload type by channel id. A channel can be registered once. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry();

    private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    /** The server-to-client play payload registry. */
    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id.id(), java.util.Objects.requireNonNull(codec, "codec")) != null)
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered");
    }

    /** Stand-in getter: the codec registered for a channel, or null. */
    public class_9139<? super class_9129, ? extends class_8710> codec(class_2960 channel) {
        return codecs.get(channel);
    }
}
