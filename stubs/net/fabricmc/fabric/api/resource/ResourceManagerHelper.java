// Stand-in for Fabric API: ResourceManagerHelper. Not Fabric's code; written from the mod's calls.
package net.fabricmc.fabric.api.resource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;
import net.minecraft.class_3300;

/** One helper per resource type; it keeps the reload listeners registered with it. */
public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(java.util.Objects.requireNonNull(listener, "listener"));
    }

    /** Stand-in getter: the registered listeners, in registration order. */
    public List<SimpleSynchronousResourceReloadListener> listeners() {
        return List.copyOf(listeners);
    }

    /** Stand-in hook: runs every listener's reload on {@code manager}, in registration order. */
    public void reloadAll(class_3300 manager) {
        for (SimpleSynchronousResourceReloadListener listener : listeners) listener.method_14491(manager);
    }
}
