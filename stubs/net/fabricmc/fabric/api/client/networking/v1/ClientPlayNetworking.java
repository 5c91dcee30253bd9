// Stand-in for Fabric API: ClientPlayNetworking. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Keeps one global receiver per channel; a host driver delivers raw packet bytes with deliver(). */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Registers the receiver; false (and nothing changes) when the channel already has one. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), java.util.Objects.requireNonNull(handler, "handler")) == null;
    }

    /**
     * Stand-in hook: decodes {@code bytes} with the codec registered in PayloadTypeRegistry.playS2C()
     * for {@code channel} and hands the payload to the channel's receiver, on the calling thread.
     * Throws when the channel has no payload type or no receiver, when the codec leaves bytes
     * unread, or when the decoded payload names another channel.
     */
    @SuppressWarnings("unchecked")
    public static void deliver(class_2960 channel, byte[] bytes) {
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        if (codec == null) throw new IllegalStateException("no payload type registered for channel " + channel);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (handler == null) throw new IllegalStateException("no receiver registered for channel " + channel);
        class_9129 buf = new class_9129(bytes);
        class_8710 payload = codec.decode(buf);
        if (buf.readableBytes() != 0)
            throw new IllegalStateException("payload " + channel + " left " + buf.readableBytes() + " bytes unread");
        if (!payload.method_56479().id().equals(channel))
            throw new IllegalStateException("payload decoded on " + channel + " names channel " + payload.method_56479().id());
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        handler.receive(payload, new Context() {
            @Override
            public class_310 client() {
                return client;
            }

            @Override
            public class_746 player() {
                return player;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** What a receiver gets besides the payload. */
    public interface Context {
        class_310 client();

        class_746 player();
    }
}
