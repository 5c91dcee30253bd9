// Stand-in for Minecraft 1.21.1 (client): RegistryEntry. Not the game's code; written from the mod's calls.
package net.minecraft;

/** A reference to a value. */
@FunctionalInterface
public interface class_6880<T> {
    /** Stand-in getter: the referenced value. */
    T value();

    /** of(value): a direct entry holding the value. */
    static <T> class_6880<T> method_40223(T value) {
        return () -> value;
    }
}
