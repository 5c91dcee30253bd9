/*
 * Keeps head-mesh transforms per entity UUID, filled from server snapshots, plus tuner edits that
 * apply only when the queried UUID is the local player's. apply parses a packet into a complete
 * map and rejects it whole on any fault, so a bad packet leaves the previous snapshot untouched.
 * replaceServerSnapshot stores an immutable filtered copy and, for the local player's own
 * snapshot, discards every local edit. editable seeds tuner sliders from the effective value or an
 * identity pose.
 */
package com.velradex.equipmentlib.client.debug;

import com.velradex.equipmentlib.api.EquipmentLibAPI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side store for head-mesh transform snapshots. */
public final class HeadMeshTransformStore {

    private static final Logger LOG = LoggerFactory.getLogger(HeadMeshTransformStore.class);

    /**
     * A packet count below zero or above 16 is rejected before any entry is read.
     */
    private static final int MAX_ENTRIES = 16;

    /** Server snapshots per subject UUID. */
    private static final Map<UUID, Map<String, EquipmentLibAPI.DisplayItem.Transform>> FROM_SERVER =
            new ConcurrentHashMap<>();

    /** Self-only tuner edits; cleared when the local player's own snapshot arrives. */
    private static final Map<String, EquipmentLibAPI.DisplayItem.Transform> LOCAL =
            new ConcurrentHashMap<>();

    private HeadMeshTransformStore() {
    }

    /**
     * Only head-mesh placement keys ({@code mesh_} followed by lowercase
     * letters, digits or underscores) are accepted.
     */
    public static boolean isHeadMeshKey(final String key) {
        return key != null && key.matches("mesh_[a-z0-9_]+");
    }

    /** Effective server/local value; the current player's self-only edit wins. */
    public static EquipmentLibAPI.DisplayItem.Transform effective(
            final UUID entityUuid, final String key) {
        // A null UUID or any key outside the mesh_ pattern yields null, so callers fall back to
        // defaults.
        if (entityUuid == null || !isHeadMeshKey(key)) {
            return null;
        }
        final class_310 mc = class_310.method_1551();
        // Local edits are consulted only for the local player's UUID; every other entity reads its
        // server snapshot alone.
        if (mc.field_1724 != null && entityUuid.equals(mc.field_1724.method_5667())) {
            final EquipmentLibAPI.DisplayItem.Transform local = LOCAL.get(key);
            if (local != null) return local;
        }
        final Map<String, EquipmentLibAPI.DisplayItem.Transform> map =
                FROM_SERVER.get(entityUuid);
        return map == null ? null : map.get(key);
    }

    /** Effective self-only value: LOCAL first, then the client's own server snapshot. */
    public static EquipmentLibAPI.DisplayItem.Transform effectiveSelf(final String key) {
        final class_310 mc = class_310.method_1551();
        // With no player loaded there is no UUID to look up, so only LOCAL can answer.
        if (mc.field_1724 == null) return LOCAL.get(key);
        return effective(mc.field_1724.method_5667(), key);
    }

    public static EquipmentLibAPI.DisplayItem.Transform editable(final String key) {
        final EquipmentLibAPI.DisplayItem.Transform effective = effectiveSelf(key);
        // The identity pose has zero translation and rotation and scale 1.
        return effective != null ? effective : identity();
    }

    public static void setLocal(final String key,
                                final EquipmentLibAPI.DisplayItem.Transform transform) {
        // A null transform or non-mesh key is dropped, so hasLocal never reports one.
        if (!isHeadMeshKey(key) || transform == null) return;
        LOCAL.put(key, transform);
    }
    public static void clearLocal(final String key) {
        if (key != null) LOCAL.remove(key);
    }

    public static boolean hasLocal(final String key) {
        return key != null && LOCAL.containsKey(key);
    }

    public static void apply(final byte[] payload) {
        if (payload == null) return;
        try (final DataInputStream in =
                     new DataInputStream(new ByteArrayInputStream(payload))) {
            // Wire order is a UTF UUID string, an int count, then per entry a UTF key and seven
            // doubles as tx, ty, tz, rotX, rotY, rotZ, scale; a malformed UUID string throws and
            // is caught below.
            final UUID uuid = UUID.fromString(in.readUTF());
            final int count = in.readInt();
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException("entry count " + count);
            }
            final Map<String, EquipmentLibAPI.DisplayItem.Transform> fresh =
                    new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                final String key = in.readUTF();
                final double[] values = new double[7];
                for (int j = 0; j < values.length; j++) {
                    values[j] = in.readDouble();
                }
                // One bad entry rejects the whole packet: a scale of 6.0, a key like mesh-Hat, or
                // mesh_hat appearing twice all discard every entry.
                if (!isHeadMeshKey(key) || !valid(values) || fresh.containsKey(key)) {
                    throw new IllegalArgumentException("invalid transform entry");
                }
                fresh.put(key, new EquipmentLibAPI.DisplayItem.Transform(
                        (float) values[0], (float) values[1], (float) values[2],
                        (float) values[3], (float) values[4], (float) values[5],
                        (float) values[6]));
            }
            // On a byte-array-backed stream available() counts unread bytes, so data after the
            // last entry is treated as malformed.
            if (in.available() != 0) {
                throw new IllegalArgumentException("trailing payload bytes");
            }
            // Apply atomically; malformed bytes above leave the previous valid
            // snapshot untouched.
            replaceServerSnapshot(uuid, fresh);
        } catch (Exception e) {
            // Short packets surface here as an end-of-stream exception; only its message is
            // logged.
            LOG.warn("[EquipmentLib] Ignoring malformed head mesh transform packet: {}",
                    e.getMessage());
        }
    }

    public static void replaceServerSnapshot(
            final UUID entityUuid,
            final Map<String, EquipmentLibAPI.DisplayItem.Transform> transforms) {
        if (entityUuid == null) return;
        final Map<String, EquipmentLibAPI.DisplayItem.Transform> fresh =
                new LinkedHashMap<>();
        if (transforms != null) {
            for (Map.Entry<String, EquipmentLibAPI.DisplayItem.Transform> entry
                    : transforms.entrySet()) {
                final String key = entry.getKey();
                final EquipmentLibAPI.DisplayItem.Transform value = entry.getValue();
                // Unlike apply, invalid entries here are silently skipped instead of failing the
                // whole map.
                if (isHeadMeshKey(key) && valid(value)) {
                    fresh.put(key, value);
                }
            }
        }
        // A null or empty map still replaces the stored snapshot with an empty one, erasing
        // earlier entries.
        FROM_SERVER.put(entityUuid, Map.copyOf(fresh));
        final class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && entityUuid.equals(mc.field_1724.method_5667())) {
            // All local edits are cleared, not only keys present in the new snapshot.
            LOCAL.clear();
        }
    }

    public static void clear(final UUID entityUuid) {
        // Only server data is removed; local edits stay.
        if (entityUuid != null) FROM_SERVER.remove(entityUuid);
    }

    public static void reset() {
        FROM_SERVER.clear();
        LOCAL.clear();
    }

    private static EquipmentLibAPI.DisplayItem.Transform identity() {
        return new EquipmentLibAPI.DisplayItem.Transform(0, 0, 0, 0, 0, 0, 1);
    }

    /**
     * NaN and infinities fail first; then translations must lie within ±2, rotations within ±360
     * and scale within 0.05 to 5. For example {0, 0.5, 0, 90, 0, 0, 1} passes, while tx 2.5 or
     * scale 0.01 fails.
     */
    private static boolean valid(final double[] v) {
        if (v == null || v.length != 7) return false;
        for (double n : v) if (!Double.isFinite(n)) return false;
        for (int i = 0; i < 3; i++) if (Math.abs(v[i]) > 2.0) return false;
        for (int i = 3; i < 6; i++) if (Math.abs(v[i]) > 360.0) return false;
        return v[6] >= 0.05 && v[6] <= 5.0;
    }

    /**
     * Float components widen to doubles for the shared range check; null counts as invalid.
     */
    private static boolean valid(final EquipmentLibAPI.DisplayItem.Transform t) {
        return t != null && valid(new double[] {
                t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale()
        });
    }
}
