// Stand-in for Minecraft 1.21.1 (client): ItemGroup (with its builder). Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/** A creative tab: a name, an icon and an entry collector run when its stacks are needed. */
public final class class_1761 {
    private final class_2561 name;
    private final Supplier<class_1799> icon;
    private final EntryCollector entries;

    private class_1761(class_2561 name, Supplier<class_1799> icon, EntryCollector entries) {
        this.name = name;
        this.icon = icon;
        this.entries = entries;
    }

    /** Stand-in getter: the display name. */
    public class_2561 displayName() {
        return name;
    }

    /** Stand-in getter: a fresh icon stack from the icon supplier. */
    public class_1799 icon() {
        return icon.get();
    }

    /** Stand-in hook: runs the entry collector now and returns the stacks it added, in order. */
    public List<class_1799> collectDisplayStacks() {
        List<class_1799> stacks = new ArrayList<>();
        entries.accept(new DisplayContext(), stacks::add);
        return Collections.unmodifiableList(stacks);
    }

    /** What the entry collector is told about the display (carries nothing in the stand-in). */
    public static final class DisplayContext {
        DisplayContext() {
        }
    }

    /** Where the entry collector puts stacks. */
    @FunctionalInterface
    public interface Entries {
        /** add(stack) */
        void method_45420(class_1799 stack);
    }

    /** Fills the tab: (display context, entries). */
    @FunctionalInterface
    public interface EntryCollector {
        void accept(DisplayContext displayContext, Entries entries);
    }

    public static final class Builder {
        private class_2561 name;
        private Supplier<class_1799> icon = () -> class_1799.field_8037;
        private EntryCollector entries = (context, out) -> { };

        public Builder() {
        }

        /** displayName */
        public Builder method_47321(class_2561 name) {
            this.name = name;
            return this;
        }

        /** icon */
        public Builder method_47320(Supplier<class_1799> icon) {
            this.icon = icon;
            return this;
        }

        /** entries */
        public Builder method_47317(EntryCollector entries) {
            this.entries = entries;
            return this;
        }

        /** build: a display name is required. */
        public class_1761 method_47324() {
            if (name == null) throw new IllegalStateException("Item groups must have a display name");
            return new class_1761(name, icon, entries);
        }
    }
}
