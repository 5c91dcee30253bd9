// Stand-in for Minecraft 1.21.1 (client): ItemStack. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** An item, a count and data components. */
public final class class_1799 {
    /** The item of the empty stack; never registered. */
    private static final class_1792 NO_ITEM = new class_1792(new class_1792.class_1793());
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(NO_ITEM, 0);

    private static final class_2960 CUSTOM_MODEL_DATA_ID = class_2960.method_60655("minecraft", "custom_model_data");

    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new IdentityHashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = Objects.requireNonNull(item, "item");
        this.count = count;
    }

    /** getItem */
    public class_1792 method_7909() {
        return item;
    }

    /** isEmpty: the EMPTY stack, or a count of zero or less. */
    public boolean method_7960() {
        return this == field_8037 || item == NO_ITEM || count <= 0;
    }

    /** getCount */
    public int method_7947() {
        return count;
    }

    /** get(component type), or null when unset. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** set(component type, value): returns the previous value, or null. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) throw new UnsupportedOperationException("the EMPTY stack has no components");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /**
     * fromNbt(registries, nbt): reads "id" (an item id string, looked up in the item registry),
     * "count" (an integer, default 1, at least 1) and "components" (a compound; the int
     * "minecraft:custom_model_data" is read, other component ids are ignored). Empty when the id is
     * missing, malformed or unknown, or when a read value has the wrong type.
     */
    public static Optional<class_1799> method_57360(class_5455 registries, class_2487 nbt) {
        if (!(nbt.get("id") instanceof String idString)) return Optional.empty();
        class_2960 id;
        try {
            id = class_2960.method_60654(idString);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        class_1792 item = registries.items().method_10223(id);
        if (item == null) return Optional.empty();

        int count = 1;
        if (nbt.contains("count")) {
            Object c = nbt.get("count");
            if (!(c instanceof Byte || c instanceof Short || c instanceof Integer)) return Optional.empty();
            count = ((Number) c).intValue();
            if (count < 1) return Optional.empty();
        }
        class_1799 stack = new class_1799(item, count);

        if (nbt.contains("components")) {
            if (!(nbt.get("components") instanceof class_2487 components)) return Optional.empty();
            for (String key : components.getKeys()) {
                class_2960 componentId;
                try {
                    componentId = class_2960.method_60654(key);
                } catch (IllegalArgumentException e) {
                    return Optional.empty();
                }
                if (componentId.equals(CUSTOM_MODEL_DATA_ID)) {
                    if (!(components.get(key) instanceof Integer value)) return Optional.empty();
                    stack.method_57379(class_9334.field_49637, new class_9280(value));
                }
            }
        }
        return Optional.of(stack);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
