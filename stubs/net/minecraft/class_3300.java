// Stand-in for Minecraft 1.21.1 (client): ResourceManager. Not the game's code; written from the mod's calls.
package net.minecraft;

import java.util.Optional;

/** Looks resources up by id. See FolderResourceManager for the stand-in implementation. */
public interface class_3300 {
    /** getResource(id) */
    Optional<class_3298> method_14486(class_2960 id);
}
