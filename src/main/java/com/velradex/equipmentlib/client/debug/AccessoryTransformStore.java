package com.velradex.equipmentlib.client.debug;

import com.velradex.equipmentlib.api.EquipmentLibAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Generic client-side transform store for any accessory addressed by a
 * placement key.
 *
 * <p>Local edits live in a separate map that wins over server snapshots.
 * Head-mesh and fit keys are delegated to their dedicated stores.
 */
public final class AccessoryTransformStore {

    /** Server snapshots by subject owner UUID. */
    private static final Map<UUID, Map<String, EquipmentLibAPI.DisplayItem.Transform>> BY_SUBJECT =
            new ConcurrentHashMap<>();

    /** Local edits; always win over the server snapshot. */
    private static final Map<String, EquipmentLibAPI.DisplayItem.Transform> LOCAL = new ConcurrentHashMap<>();


    /** Placement keys seen live during rendering (for the tuner screen). */
    private static final Set<String> SEEN = new LinkedHashSet<>();

    private AccessoryTransformStore() {
    }

    /** Placement key for an item: {@code "<material>_<cmd>"}. */
    public static String key(final String materialPath, final int cmd) {
        // Concatenated without escaping, e.g. material "gold_ingot" with cmd 12 gives
        // "gold_ingot_12"; a negative cmd gives "gold_ingot_-1".
        return materialPath + "_" + cmd;
    }

    /**
     * Resolve the effective transform for a subject.
     *
     * <p>Head meshes keep their subject-addressed snapshot behavior.
     * Regular keys follow LOCAL-then-subject precedence.
     *
     * @param subject the avatar owner UUID; null disables subject fallback
     * @param key the accessory placement key
     * @return effective transform, or null to fall back to defaults
     */
    public static EquipmentLibAPI.DisplayItem.Transform effective(final UUID subject, final String key) {
        if (key == null) return null;
        // Head-mesh keys never read LOCAL or BY_SUBJECT here; the head-mesh store applies its own
        // precedence, where a local edit only wins on the current player's own avatar.
        if (isHeadMeshKey(key)) {
            return HeadMeshTransformStore.effective(subject, key);
        }
        // A regular local edit wins for every subject, not just the local player, so editing a key
        // changes that accessory on all avatars.
        final EquipmentLibAPI.DisplayItem.Transform local = LOCAL.get(key);
        if (local != null) return local;
        // With no subject there is no snapshot to consult, so only local edits can answer.
        if (subject == null) return null;
        final Map<String, EquipmentLibAPI.DisplayItem.Transform> map = BY_SUBJECT.get(subject);
        return map == null ? null : map.get(key);
    }

    /**
     * Resolve the effective transform for the current local player.
     *
     * @param key accessory placement key
     * @return effective transform, or null when nothing is stored
     */
    public static EquipmentLibAPI.DisplayItem.Transform effectiveSelf(final String key) {
        final class_310 mc = class_310.method_1551();
        // When mc.field_1724 is null the subject is null: regular keys then resolve from LOCAL
        // only, and head-mesh keys always yield null.
        return effective(mc.field_1724 == null ? null : mc.field_1724.method_5667(), key);
    }

    /**
     * Replace the entire snapshot for a given subject.
     *
     * @param subject target player; null is a no-op
     * @param map key-to-transform map applied in full
     */
    public static void replaceSubject(final UUID subject, final Map<String, EquipmentLibAPI.DisplayItem.Transform> map) {
        if (subject == null) return;
        // The map is copied so later caller changes don't leak in, and Map.copyOf throws
        // NullPointerException on null keys or values. A null map stores an empty snapshot,
        // clearing the subject rather than keeping its old entries.
        BY_SUBJECT.put(subject, map == null ? Map.of() : Map.copyOf(map));
    }

    /**
     * Record an accessory key seen live on any avatar during rendering so the
     * preview picker knows which keys currently occur on players.
     *
     * @param key placement key
     */
    public static void noteSeen(final String key) {
        if (key == null) {
            return;
        }

        // SEEN is a plain LinkedHashSet, so every access must lock on it; it keeps first-seen
        // order and ignores duplicates.
        synchronized (SEEN) {
            SEEN.add(key);
        }
    }

    /** @return placement keys that have appeared on any avatar this session */
    public static List<String> seenKeys() {
        synchronized (SEEN) {
            // A copy is returned so callers can iterate without holding the lock.
            return new ArrayList<>(SEEN);
        }
    }

    /**
     * The editable baseline for {@code key}: head-mesh and fit keys come from
     * their own stores; otherwise the current {@link #effectiveSelf} transform,
     * falling back to the static back/hand debug defaults.
     *
     * @param key placement key
     * @return seeded transform ready for the tuner sliders
     */
    public static EquipmentLibAPI.DisplayItem.Transform editable(final String key) {
        // Delegated stores supply their own baseline, so the back/hand defaults below only seed
        // regular keys.
        if (isHeadMeshKey(key)) {
            return HeadMeshTransformStore.editable(key);
        }

        if (AccessoryFitStore.isKey(key)) {
            return AccessoryFitStore.editable(key);
        }

        final EquipmentLibAPI.DisplayItem.Transform effective = effectiveSelf(key);
        if (effective != null) return effective;

        // Used when neither a local edit nor the player's snapshot exists; the config fields are
        // read on each call, so changes to them show on the next call.
        return new EquipmentLibAPI.DisplayItem.Transform(
                ItemDisplayDebugConfig.txBackHand, ItemDisplayDebugConfig.tyBackHand,
                ItemDisplayDebugConfig.tzBackHand, ItemDisplayDebugConfig.rotXBackHand,
                ItemDisplayDebugConfig.rotYBackHand, ItemDisplayDebugConfig.rotZBackHand,
                ItemDisplayDebugConfig.scaleBackHand);
    }

    /**
     * Whether {@code key} names a head-mesh placement: {@code mesh_} followed by
     * lowercase letters, digits or underscores.
     */
    public static boolean isHeadMeshKey(final String key) {
        // Must stay identical to HeadMeshTransformStore.isHeadMeshKey, or keys routed there would
        // be rejected. matches() needs the whole string to fit, so "mesh_" alone or "Mesh_a" is
        // not a head-mesh key.
        return key != null && key.matches("mesh_[a-z0-9_]+");
    }

    /**
     * Store a local edit.
     *
     * @param key accessory placement key
     * @param transform replacement pose
     */
    public static void setLocal(final String key, final EquipmentLibAPI.DisplayItem.Transform transform) {
        if (key == null) {
            return;
        }

        if (AccessoryFitStore.isKey(key)) {
            AccessoryFitStore.setLocal(key, transform);
            return;
        }

        if (isHeadMeshKey(key)) {
            HeadMeshTransformStore.setLocal(key, transform);
            return;
        }

        // LOCAL is a ConcurrentHashMap, so a null transform throws NullPointerException here.
        LOCAL.put(key, transform);
    }

    /**
     * Drop a local edit, reverting to the inherited value for that key.
     *
     * @param key placement key
     */
    public static void clearLocal(final String key) {
        if (key == null) {
            return;
        }

        if (AccessoryFitStore.isKey(key)) {
            AccessoryFitStore.clearLocal(key);
            return;
        }

        if (isHeadMeshKey(key)) {
            HeadMeshTransformStore.clearLocal(key);
            return;
        }

        LOCAL.remove(key);
    }

    /**
     * @param key placement key
     * @return true if a local edit exists for the key
     */
    public static boolean hasLocal(final String key) {
        if (AccessoryFitStore.isKey(key)) {
            return AccessoryFitStore.hasLocal(key);
        }

        if (isHeadMeshKey(key)) {
            return HeadMeshTransformStore.hasLocal(key);
        }

        return key != null && LOCAL.containsKey(key);
    }

    /**
     * Format the editable transform as a single config line.
     *
     * @param key placement key
     * @return one config-file entry line
     */
    public static String configLine(final String key) {
        final EquipmentLibAPI.DisplayItem.Transform t = editable(key);
        if (isHeadMeshKey(key)) {
            // Head-mesh lines carry no key and separate values with semicolons; other lines are
            // key-prefixed and bracketed. Locale.ROOT keeps '.' as the decimal mark in any user
            // locale, e.g. tx 0.1 prints "0.1000" and rotX 90 prints "90.00".
            return String.format(Locale.ROOT, "ACCESSORY_HEAD_TRANSFORM: %.4f;%.4f;%.4f;%.2f;%.2f;%.2f;%.4f",
                    t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale());
        }
        return String.format(Locale.ROOT, "%s: [%.4f, %.4f, %.4f, %.2f, %.2f, %.2f, %.4f]",
                key, t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale());
    }

    /** Clears every snapshot, local edit and seen key. */
    public static void reset() {
        // Delegated stores are reset too, so no store keeps stale edits or snapshots.
        AccessoryFitStore.reset();
        BY_SUBJECT.clear();
        LOCAL.clear();
        HeadMeshTransformStore.reset();
        synchronized (SEEN) {
            SEEN.clear();
        }
    }
}
