// Stand-in for Minecraft 1.21.1 (client): ComponentType (a data component type). Not the game's code; written from the mod's calls.
package net.minecraft;

/** A data component type, identified by its id; compared by identity. */
public final class class_9331<T> {
    private final class_2960 id;

    public class_9331(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
