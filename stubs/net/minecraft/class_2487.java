// Stand-in for Minecraft 1.21.1 (client): NbtCompound. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compound tag: named values in insertion order. Values are held as Java values: Byte, Short,
 * Integer, Long, Float, Double, byte[], String, List (an NBT list, all elements of one of these
 * types), class_2487, int[], long[].
 */
public final class class_2487 {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public class_2487() {
    }

    /** Stand-in: stores a value of one of the supported types (see the class comment). */
    public class_2487 put(String key, Object value) {
        if (key == null) throw new NullPointerException("key");
        if (!supported(value)) throw new IllegalArgumentException("not an NBT value: " + value);
        entries.put(key, value);
        return this;
    }

    /** Stand-in: the raw value, or null. */
    public Object get(String key) {
        return entries.get(key);
    }

    /** Stand-in: whether the key is present. */
    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Stand-in: the keys, in insertion order. */
    public Set<String> getKeys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** Stand-in: the string under the key, or "" when absent or not a string. */
    public String getString(String key) {
        return entries.get(key) instanceof String s ? s : "";
    }

    /** Stand-in: the number under the key as an int, or 0 when absent or not a number. */
    public int getInt(String key) {
        return entries.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** Stand-in: the compound under the key, or a new empty compound when absent or not a compound. */
    public class_2487 getCompound(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    static boolean supported(Object v) {
        if (v instanceof List<?> list) {
            Class<?> type = null;
            for (Object e : list) {
                if (e == null || !supported(e)) return false;
                Class<?> t = e instanceof List<?> ? List.class : e.getClass();
                if (type != null && type != t) return false;
                type = t;
            }
            return true;
        }
        return v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long
                || v instanceof Float || v instanceof Double || v instanceof byte[] || v instanceof String
                || v instanceof class_2487 || v instanceof int[] || v instanceof long[];
    }

    Map<String, Object> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
