// Stand-in for Minecraft 1.21.1 (client): NbtSizeTracker. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.io.IOException;

/** Counts the bytes an NBT read has taken and fails once a quota is passed. */
public final class class_2505 {
    private final long maxBytes;
    private long usedBytes;

    private class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** of(max bytes) */
    public static class_2505 method_53899(long maxBytes) {
        return new class_2505(maxBytes);
    }

    /** Accounts for {@code bytes} more; throws when the total passes the quota. */
    void add(long bytes) throws IOException {
        if (bytes < 0) throw new IOException("negative NBT size");
        usedBytes += bytes;
        if (usedBytes > maxBytes)
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + usedBytes + " bytes where max allowed: " + maxBytes);
    }

    /** Stand-in getter: bytes accounted so far. */
    public long usedBytes() {
        return usedBytes;
    }
}
