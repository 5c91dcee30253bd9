// Stand-in for Minecraft 1.21.1 (client): PacketCodec. Not the game's code; written from the mod's calls.
package net.minecraft;

/** Reads a value from a buffer and writes it back. */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);
}
