// Stand-in for Minecraft 1.21.1 (client): Registry. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A two-way map between ids and values. An id or a value can be registered only once. */
public final class class_2378<T> {
    private final String name;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();

    public class_2378(String name) {
        this.name = name;
    }

    /** register(registry, id, value): returns the value. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.add(id, value);
        return value;
    }

    private synchronized void add(class_2960 id, T value) {
        if (id == null || value == null) throw new NullPointerException("registry " + name + ": null id or value");
        if (byId.containsKey(id)) throw new IllegalStateException("registry " + name + ": id " + id + " is already registered");
        if (idOf.containsKey(value)) throw new IllegalStateException("registry " + name + ": value is already registered as " + idOf.get(value));
        byId.put(id, value);
        idOf.put(value, id);
    }

    /** getId(value), or null when the value is not registered. */
    public synchronized class_2960 method_10221(T value) {
        return idOf.get(value);
    }

    /** get(id), or null when nothing is registered under it. */
    public synchronized T method_10223(class_2960 id) {
        return byId.get(id);
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
