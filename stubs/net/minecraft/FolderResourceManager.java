// Stand-in for Minecraft 1.21.1 (client): a ResourceManager over resource-pack folders, for host drivers. No game class by this name; not the game's code.
package net.minecraft;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Finds "assets/<namespace>/<path>" for an id. Each folder is a pack root (it contains "assets/").
 * Folders are searched in the order given, and the first one holding the file wins; when none
 * does, the classpath is searched (this class's loader). A path that would leave its folder (via
 * "..") is not looked up there.
 */
public final class FolderResourceManager implements class_3300 {
    private final List<Path> folders;

    public FolderResourceManager(List<Path> folders) {
        this.folders = List.copyOf(folders);
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        String relative = "assets/" + id.method_12836() + "/" + id.method_12832();
        for (Path folder : folders) {
            Path root = folder.toAbsolutePath().normalize();
            Path file = root.resolve(relative).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file))
                return Optional.of(new class_3298(() -> Files.newInputStream(file)));
        }
        if (relative.contains("..")) return Optional.empty();
        URL url = FolderResourceManager.class.getClassLoader().getResource(relative);
        return url == null ? Optional.empty() : Optional.of(new class_3298(url::openStream));
    }
}
