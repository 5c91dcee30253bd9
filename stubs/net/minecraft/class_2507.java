// Stand-in for Minecraft 1.21.1 (client): NbtIo. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads gzip-compressed named-tag NBT (big-endian; strings in modified UTF-8): a root compound
 * (type 10) with a name, then its payload. Tag types 1 byte, 2 short, 3 int, 4 long, 5 float,
 * 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array.
 */
public final class class_2507 {
    private static final int MAX_DEPTH = 512;

    private class_2507() {
    }

    /** readCompressed(stream, size tracker). Throws IOException on bad data or an exceeded quota. */
    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            byte type = in.readByte();
            // The tracker here is charged with the bytes of the encoded stream, unlike the game,
            // which charges its own size estimate for each tag, so a given quota may be passed at
            // a different point than in the game.
            tracker.add(1);
            if (type != 10) throw new IOException("Root tag must be a named compound tag, got type " + type);
            readString(in, tracker); // root name
            return readCompound(in, tracker, 0);
        }
    }

    private static String readString(DataInputStream in, class_2505 tracker) throws IOException {
        String s = in.readUTF();
        tracker.add(2L + s.length());
        return s;
    }

    private static class_2487 readCompound(DataInputStream in, class_2505 tracker, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        class_2487 compound = new class_2487();
        while (true) {
            byte type = in.readByte();
            tracker.add(1);
            if (type == 0) return compound;
            String key = readString(in, tracker);
            compound.entries().put(key, readPayload(in, type, tracker, depth + 1));
        }
    }

    private static Object readPayload(DataInputStream in, byte type, class_2505 tracker, int depth) throws IOException {
        switch (type) {
            case 1: tracker.add(1); return in.readByte();
            case 2: tracker.add(2); return in.readShort();
            case 3: tracker.add(4); return in.readInt();
            case 4: tracker.add(8); return in.readLong();
            case 5: tracker.add(4); return in.readFloat();
            case 6: tracker.add(8); return in.readDouble();
            case 7: {
                int n = length(in, tracker, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return a;
            }
            case 8: return readString(in, tracker);
            case 9: {
                if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
                byte elementType = in.readByte();
                tracker.add(1);
                int n = in.readInt();
                tracker.add(4);
                if (n < 0) throw new IOException("negative NBT list length " + n);
                if (elementType == 0 && n > 0) throw new IOException("NBT list of end tags with length " + n);
                if (elementType < 0 || elementType > 12) throw new IOException("bad NBT list element type " + elementType);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, tracker, depth + 1));
                // Lists come back as unmodifiable Java lists in this stub, where the game returns
                // a mutable NBT list.
                return Collections.unmodifiableList(list);
            }
            case 10: return readCompound(in, tracker, depth);
            case 11: {
                int n = length(in, tracker, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                int n = length(in, tracker, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("bad NBT tag type " + type);
        }
    }

    /** Reads an array length and accounts for the whole array before it is allocated. */
    private static int length(DataInputStream in, class_2505 tracker, int elementBytes) throws IOException {
        int n = in.readInt();
        tracker.add(4);
        if (n < 0) throw new IOException("negative NBT array length " + n);
        tracker.add((long) n * elementBytes);
        return n;
    }

    /**
     * Stand-in hook for drivers and tests: writes {@code root} as gzip-compressed named-tag NBT with
     * an empty root name, the format method_10629 reads.
     */
    public static void writeCompressed(class_2487 root, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            out.writeByte(10);
            out.writeUTF("");
            writePayload(out, root);
        }
    }

    private static byte typeOf(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof byte[]) return 7;
        if (v instanceof String) return 8;
        if (v instanceof List<?>) return 9;
        if (v instanceof class_2487) return 10;
        if (v instanceof int[]) return 11;
        if (v instanceof long[]) return 12;
        throw new IllegalArgumentException("not an NBT value: " + v);
    }

    private static void writePayload(DataOutputStream out, Object v) throws IOException {
        switch (typeOf(v)) {
            case 1 -> out.writeByte((Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> { byte[] a = (byte[]) v; out.writeInt(a.length); out.write(a); }
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                List<?> list = (List<?>) v;
                out.writeByte(list.isEmpty() ? 0 : typeOf(list.get(0)));
                out.writeInt(list.size());
                for (Object e : list) writePayload(out, e);
            }
            case 10 -> {
                for (Map.Entry<String, Object> e : ((class_2487) v).entries().entrySet()) {
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF(e.getKey());
                    writePayload(out, e.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> { int[] a = (int[]) v; out.writeInt(a.length); for (int x : a) out.writeInt(x); }
            case 12 -> { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
            default -> throw new IllegalStateException();
        }
    }
}
