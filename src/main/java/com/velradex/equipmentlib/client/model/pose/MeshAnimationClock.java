package com.velradex.equipmentlib.client.model.pose;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;

/**
 * Per-(entity, modelId) animation clocks.
 *
 * <p>This clock is intentionally tiny: a {@link ConcurrentMap} keyed by
 * <code>entity&nbsp;UUID + "|" + modelId</code> storing the time passed on the
 * <em>first</em> call for that pair. Subsequent reads return the elapsed value.
 * {@link #retainOnly} drops a wearer's entries for items no longer equipped.
 */
public final class MeshAnimationClock {

    /**
     * No public constructor.
     */
    private MeshAnimationClock() {
    }

    /**
     * Start time in seconds, per storage key.
     */
    private static final ConcurrentMap<String, Float> START = new ConcurrentHashMap<>();

    /**
     * Builds the storage key for a wearer and model id.
     */
    @NotNull
    private static String key(@NotNull UUID uuid, @NotNull class_2960 id) {
        // retainOnly matches on this exact "uuid|id" string form. The UUID string contains no '|',
        // so the prefix cannot match another wearer.
        return uuid + "|" + id;
    }

    /**
     * Return elapsed seconds since the first time this <code>uuid + id</code>
     * was passed to this method. The very first call returns <code>0f</code>
     * (a fresh animation always begins at t&nbsp;=&nbsp;0).
     *
     * @param uuid       the wearer's entity UUID
     * @param id         the mesh item's model id
     * @param nowSeconds current time in seconds
     * @return elapsed seconds, clamped to <code>&ge;&nbsp;0&nbsp;</code>.
     */
    public static float elapsed(@NotNull UUID uuid, @NotNull class_2960 id, float nowSeconds) {
        final String k = key(uuid, id);
        // putIfAbsent is atomic, so concurrent first calls all agree on one start time.
        final Float prev = START.putIfAbsent(k, nowSeconds);
        final float start = (prev != null) ? prev : nowSeconds;
        final float dt = nowSeconds - start;
        // If now is earlier than the stored start, e.g. start 10.5 and now 10.0, the result is 0.
        // The start itself is not reset.
        return dt < 0 ? 0f : dt;
    }

    /**
     * Drop this wearer's clock entries whose model id is no longer present in
     * the supplied <code>equipped</code> set.
     *
     * @param uuid     the wearer's entity UUID
     * @param equipped {@link net.minecraft.class_2960} of every <em>currently</em> equipped
     *                 mesh item.
     */
    public static void retainOnly(@NotNull UUID uuid, @NotNull Set<class_2960> equipped) {
        final String prefix = uuid + "|";
        // Scans every wearer's entries. ConcurrentHashMap iterators allow remove() while
        // iterating.
        for (final var it = START.entrySet().iterator(); it.hasNext(); ) {
            final String k = it.next().getKey();
            if (!k.startsWith(prefix)) continue;
            final String idPart = k.substring(prefix.length());
            boolean stillEquipped = false;
            for (final class_2960 id : equipped) {
                // Compared by string form, matching key(). An empty equipped set drops all of this
                // wearer's clocks, and re-equipping restarts at 0.
                if (id.toString().equals(idPart)) {
                    stillEquipped = true;
                    break;
                }
            }
            if (!stillEquipped) it.remove();
        }
    }
}
