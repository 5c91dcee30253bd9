// Stand-in for Minecraft 1.21.1 (client): CustomPayload (with Id). Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Objects;

/** A custom packet payload, identified by its channel id. */
public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** Id: the channel id of a payload type. */
    record class_9154<T extends class_8710>(class_2960 id) {
        public class_9154 {
            Objects.requireNonNull(id, "id");
        }
    }
}
