// Stand-in for Minecraft 1.21.1 (client): KeyBinding. Not the game's code; written from the mod's calls.
package net.minecraft;

/** A key binding with a queue of presses; a host driver queues presses with press(). */
public class class_304 {
    private final String name;
    private final class_3675.class_307 type;
    private final int code;
    private final String category;
    private int pendingPresses;

    public class_304(String name, class_3675.class_307 type, int code, String category) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    /** wasPressed: consumes one queued press; false when none is queued. */
    public synchronized boolean method_1436() {
        if (pendingPresses == 0) return false;
        pendingPresses--;
        return true;
    }

    /** Stand-in hook: queues one press, as the game does when the key goes down. */
    public synchronized void press() {
        pendingPresses++;
    }

    /** Stand-in getter: the translation key passed to the constructor. */
    public String getName() {
        return name;
    }

    /** Stand-in getter: the key code type. */
    public class_3675.class_307 getType() {
        return type;
    }

    /** Stand-in getter: the key code. */
    public int getCode() {
        return code;
    }

    /** Stand-in getter: the category key. */
    public String getCategory() {
        return category;
    }
}
