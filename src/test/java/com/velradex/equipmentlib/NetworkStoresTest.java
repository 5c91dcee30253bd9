/*
 * Exercises the client-side stores that hold per-player accessory transforms, fed either by
 * payload bytes delivered on the fit and head-mesh channels or by local edits. Helpers build
 * FitSnapshot entries, hand-written head-mesh packets and seven-value transforms; each test
 * delivers them and reads back the effective, editable or stored values. The stores are reached
 * through static methods, so their state outlives a test and is reset after each one, while
 * TestHost.host() supplies the local player whose UUID plays "self". Several checks depend on call
 * order, because a snapshot delivered for self decides whether an earlier local edit survives.
 */
package com.velradex.equipmentlib;

import static org.junit.jupiter.api.Assertions.*;

import com.daldelin.accessoryfit.FitSnapshot;
import com.velradex.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;
import com.velradex.equipmentlib.client.debug.AccessoryFitPayload;
import com.velradex.equipmentlib.client.debug.AccessoryFitStore;
import com.velradex.equipmentlib.client.debug.AccessoryTransformStore;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformPayload;
import com.velradex.equipmentlib.client.debug.HeadMeshTransformStore;
import com.velradex.equipmentlib.client.debug.ItemDisplayDebugConfig;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_9129;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NetworkStoresTest {
    /**
     * The fit channel identifier is parsed from the same CHANNEL string FitSnapshot uses, so
     * deliveries here reach the handler registered for that channel.
     */
    static final class_2960 FIT = class_2960.method_60654(FitSnapshot.CHANNEL);
    /**
     * Both keys are "fit_" plus 32 lowercase hex characters, the only key shape the entry record
     * accepts in the checks below.
     */
    static final String K1 = "fit_" + "a".repeat(32), K2 = "fit_" + "b".repeat(32);
    /**
     * Order is tx, ty, tz, rotX, rotY, rotZ, scale; every value lies inside the accepted ranges
     * (translation up to 2, rotation up to 360, scale 0.05 to 5).
     */
    static final double[] V = {0.1, -0.2, 0.3, 10, 20, 30, 1.5};
    /**
     * A random subject that differs from the local player, so entries stored for it never count as
     * the player's own.
     */
    static final UUID OTHER = UUID.randomUUID();

    @AfterEach
    void reset() {
        // Runs after each test so local edits and subject values left by one test cannot change
        // the next test's results.
        AccessoryTransformStore.reset();
    }

    static UUID self() {
        return TestHost.host().player.method_5667();
    }

    static FitSnapshot.Entry entry(String model, String key, double[] v, byte[] item) {
        return new FitSnapshot.Entry(model, key, v, item);
    }

    /**
     * Encodes a whole snapshot for one subject and delivers it as raw bytes on the fit channel, as
     * a server packet would arrive.
     */
    static void sendFit(UUID subject, FitSnapshot.Entry... entries) throws IOException {
        ClientPlayNetworking.deliver(FIT, new FitSnapshot(subject, List.of(entries)).encode());
    }

    /**
     * Consumer cannot throw checked exceptions, so callers wrap IOException themselves; the flush
     * ensures every written byte is in the array before it is copied out.
     */
    static byte[] mesh(Consumer<DataOutputStream> body) throws IOException {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        body.accept(out);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Field order is subject UUID as UTF, entry count as int, then one key and its doubles;
     * passing a count or value list that disagrees with the body is how the malformed cases are
     * built.
     */
    static byte[] mesh(String uuid, int count, String key, double... v) throws IOException {
        return mesh(out -> {
            try {
                out.writeUTF(uuid);
                out.writeInt(count);
                out.writeUTF(key);
                for (double d : v) out.writeDouble(d);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Narrows each double to float the same way for expected and stored values, so equals
     * comparisons between transforms match exactly.
     */
    static Transform t(double... v) {
        return new Transform((float) v[0], (float) v[1], (float) v[2], (float) v[3], (float) v[4], (float) v[5], (float) v[6]);
    }

    /** Snapshots sent as payload bytes on their channels reach the fit and head-mesh stores. */
    @Test
    void snapshotsOnChannelsReachStores() throws IOException {
        TestHost.host();
        var nbt = new ByteArrayOutputStream();
        // The item bytes hold an id and a count of 2; the count is what the decoded stack is
        // checked against.
        class_2507.writeCompressed(new class_2487().put("id", "minecraft:shield").put("count", 2), nbt);
        sendFit(OTHER, entry("head_t1_cap", K1, V, nbt.toByteArray()));
        assertEquals(t(V), AccessoryFitStore.effective(OTHER, "head_t1_cap"));
        var stack = AccessoryFitStore.headStack(OTHER, "head_t1_cap");
        assertSame(class_1802.field_8255, stack.method_7909());
        assertEquals(2, stack.method_7947());
        // A model with no entry in the stored snapshot yields null rather than a default.
        assertNull(AccessoryFitStore.effective(OTHER, "head_t1_none"));
        // a new snapshot replaces the decoded stack
        nbt.reset();
        class_2507.writeCompressed(new class_2487().put("id", "minecraft:shield").put("count", 3), nbt);
        sendFit(OTHER, entry("head_t1_cap", K1, V, nbt.toByteArray()));
        assertEquals(3, AccessoryFitStore.headStack(OTHER, "head_t1_cap").method_7947());

        // The same mesh key is read through HeadMeshTransformStore directly and through
        // AccessoryTransformStore, which routes mesh_ keys to it.
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(OTHER.toString(), 1, "mesh_t1_a", V));
        assertEquals(t(V), HeadMeshTransformStore.effective(OTHER, "mesh_t1_a"));
        assertEquals(t(V), AccessoryTransformStore.effective(OTHER, "mesh_t1_a"));
    }

    /** FitSnapshot encode/decode round trip and every rejection of decode and of the records. */
    @Test
    void fitSnapshotRoundTripAndRejections() throws IOException {
        var item = new byte[] {1, 2, 3};
        var snap = new FitSnapshot(OTHER, List.of(entry("head_t1_a", K1, V, item), entry("mesh_t1_b", K2, FitSnapshot.IDENTITY, new byte[0])));
        byte[] bytes = snap.encode();
        var back = FitSnapshot.decode(bytes);
        assertEquals(OTHER, back.subject());
        assertEquals(List.of("head_t1_a", "mesh_t1_b"), back.entries().stream().map(FitSnapshot.Entry::model).toList());
        assertArrayEquals(V, back.entries().get(0).values());
        assertArrayEquals(item, back.entries().get(0).item());
        assertEquals(K2, back.entries().get(1).key());

        // A leading byte of 2 is rejected, and the same leading 2 appears in the short bad payload
        // of the next test.
        var bad = bytes.clone();
        bad[0] = 2;
        assertThrows(IOException.class, () -> FitSnapshot.decode(bad));
        // Bytes 17 to 20 follow the 16-byte subject and are patched as a big-endian count. With
        // the original count 2 (00 00 00 02) in place only the top and bottom bytes change, so -1
        // becomes 0xFF0000FF, still negative, while 17 (over the limit of 16) and 3 (more than the
        // two encoded entries) land exactly.
        for (int count : new int[] {-1, 17, 3}) {
            var c = bytes.clone();
            c[17] = (byte) (count >>> 24);
            c[20] = (byte) count;
            assertThrows(IOException.class, () -> FitSnapshot.decode(c), "count " + count);
        }
        // One extra zero byte after a complete snapshot must be rejected, not ignored.
        var trailing = Arrays.copyOf(bytes, bytes.length + 1);
        assertThrows(IOException.class, () -> FitSnapshot.decode(trailing));
        // item size larger than the bytes that follow
        var one = new FitSnapshot(OTHER, List.of(entry("head_t1_a", K1, V, item))).encode();
        // The last three bytes are the item {1, 2, 3}, so the byte before them is the low byte of
        // its size; raising it from 3 to 4 declares one more byte than remains.
        one[one.length - 4] = 4;
        assertThrows(IOException.class, () -> FitSnapshot.decode(one));
        assertThrows(IOException.class, () -> FitSnapshot.decode(new byte[FitSnapshot.MAX_PACKET + 1]));
        assertThrows(IOException.class, () -> FitSnapshot.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        // duplicate key written by hand (the record refuses it) comes back as IOException
        var dupKey = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).replace(K2, K1)
                .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> FitSnapshot.decode(dupKey));

        // The record rejects a repeated model and, on the next line, a repeated key, even when the
        // other field differs.
        assertThrows(IllegalArgumentException.class, () -> new FitSnapshot(OTHER, List.of(entry("head_t1_a", K1, V, item), entry("head_t1_a", K2, V, item))));
        assertThrows(IllegalArgumentException.class, () -> new FitSnapshot(OTHER, List.of(entry("head_t1_a", K1, V, item), entry("head_t1_b", K1, V, item))));
        var many = new java.util.ArrayList<FitSnapshot.Entry>();
        for (int i = 0; i < 17; i++) many.add(entry("head_t1_" + i, "fit_" + String.format("%032x", i), V, item));
        assertThrows(IllegalArgumentException.class, () -> new FitSnapshot(OTHER, many));
        // Sixteen entries is an allowed count and each item is at the maximum size, yet encode
        // must still throw, so the whole encoded packet is size-checked on top of the per-record
        // checks.
        assertThrows(IOException.class, () -> new FitSnapshot(OTHER, many.subList(0, 16).stream()
                .map(e -> entry(e.model(), e.key(), V, new byte[FitSnapshot.MAX_ITEM])).toList()).encode());
        for (String key : new String[] {"fit_" + "A".repeat(32), "fit_" + "a".repeat(31), "x" + K1.substring(1), null})
            assertThrows(IllegalArgumentException.class, () -> entry("head_t1_a", key, V, item), key);
        for (String model : new String[] {"hat_t1", "head_", "head_T1", null})
            assertThrows(IllegalArgumentException.class, () -> entry(model, K1, V, item), model);
        // Each array breaks one rule: translation 2.1, rotation -361, scale 0.04 and 5.1, NaN,
        // infinity, and a length of six instead of seven.
        for (double[] v : new double[][] {{2.1, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, -361, 0, 1}, {0, 0, 0, 0, 0, 0, 0.04},
                {0, 0, 0, 0, 0, 0, 5.1}, {Double.NaN, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, Double.POSITIVE_INFINITY, 1}, {0, 0, 0, 0, 0, 1}})
            assertThrows(IllegalArgumentException.class, () -> entry("head_t1_a", K1, v, item), Arrays.toString(v));
        assertThrows(IllegalArgumentException.class, () -> entry("head_t1_a", K1, V, new byte[FitSnapshot.MAX_ITEM + 1]));
        // The exact bounds are accepted: translation plus or minus 2, rotation plus or minus 360,
        // scale 0.05 and an item of MAX_ITEM bytes.
        assertDoesNotThrow(() -> entry("head_t1_a", K1, new double[] {2, -2, 2, 360, -360, 0, 0.05}, new byte[FitSnapshot.MAX_ITEM]));
    }

    /** The registered codec refuses more than MAX_PACKET bytes; a bad fit snapshot keeps the stored one. */
    @Test
    void oversizeAndInvalidFitPayloads() throws IOException {
        TestHost.host();
        var codec = PayloadTypeRegistry.playS2C().codec(FIT);
        // The registered codec checks only length: MAX_PACKET zero bytes decode into a payload
        // holding all of them, one byte more throws.
        assertThrows(IllegalArgumentException.class, () -> codec.decode(new class_9129(new byte[FitSnapshot.MAX_PACKET + 1])));
        var ok = (AccessoryFitPayload) codec.decode(new class_9129(new byte[FitSnapshot.MAX_PACKET]));
        assertEquals(FitSnapshot.MAX_PACKET, ok.data().length);

        sendFit(OTHER, entry("head_t1_cap", K1, V, new byte[0]));
        // Two bytes starting with 2 fail to decode, and the stored snapshot from the line above
        // stays in effect.
        ClientPlayNetworking.deliver(FIT, new byte[] {2, 0});
        assertEquals(t(V), AccessoryFitStore.effective(OTHER, "head_t1_cap"));
        // no item bytes: no stack
        assertTrue(AccessoryFitStore.headStack(OTHER, "head_t1_cap").method_7960());
    }

    /** A malformed head-mesh packet leaves the previous snapshot in place. */
    @Test
    void malformedHeadMeshPacketKeepsPrevious() throws IOException {
        TestHost.host();
        String u = OTHER.toString();
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(u, 1, "mesh_t1_a", V));
        // Scale 2 marks the good packet, so the final check can tell it apart from V's scale 1.5.
        byte[] good = mesh(u, 1, "mesh_t1_a", 0, 0, 0, 0, 0, 0, 2);
        // Each bad packet breaks one rule: one byte short, one byte extra, an unparsable UUID,
        // counts 17 and -1, a key without the mesh_ prefix, NaN, scale 6, and two entries that
        // share the key mesh_t1_b.
        List<byte[]> bad = List.of(
                Arrays.copyOf(good, good.length - 1),
                Arrays.copyOf(good, good.length + 1),
                mesh("not-a-uuid", 1, "mesh_t1_a", 0, 0, 0, 0, 0, 0, 2),
                mesh(u, 17, "mesh_t1_a", 0, 0, 0, 0, 0, 0, 2),
                mesh(u, -1, "mesh_t1_a", 0, 0, 0, 0, 0, 0, 2),
                mesh(u, 1, "fit_t1", 0, 0, 0, 0, 0, 0, 2),
                mesh(u, 1, "mesh_t1_a", Double.NaN, 0, 0, 0, 0, 0, 2),
                mesh(u, 1, "mesh_t1_a", 0, 0, 0, 0, 0, 0, 6),
                mesh(out -> {
                    try {
                        out.write(mesh(u, 2, "mesh_t1_b", V));
                        out.writeUTF("mesh_t1_b");
                        for (double d : V) out.writeDouble(d);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }));
        for (byte[] packet : bad) {
            ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, packet);
            assertEquals(t(V), HeadMeshTransformStore.effective(OTHER, "mesh_t1_a"));
        }
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, good);
        // Only after all rejections does a valid packet replace the stored values, proving the
        // store was not simply frozen.
        assertEquals(2f, HeadMeshTransformStore.effective(OTHER, "mesh_t1_a").scale());
    }

    /** Local edits win only on the local player's avatar; FitState.replace keeps or drops previews as documented. */
    @Test
    void localEditsOnlyOnOwnAvatarAndPreviewLifetime() throws IOException {
        UUID self = self();
        double[] edit = {0.5, 0, 0, 0, 0, 0, 2};
        AccessoryTransformStore.setLocal(K2, t(edit));   // no earlier snapshot of self: dropped
        sendFit(self, entry("head_t1_cap", K1, V, new byte[0]), entry("head_t1_hat", K2, V, new byte[0]));
        assertFalse(AccessoryFitStore.hasLocal(K2));
        sendFit(OTHER, entry("head_t1_cap", K1, V, new byte[0]));
        // This edit is kept because the preceding self snapshot already holds K1.
        AccessoryTransformStore.setLocal(K1, t(edit));
        assertEquals(t(edit), AccessoryFitStore.effective(self, "head_t1_cap"));
        assertEquals(t(V), AccessoryFitStore.effective(OTHER, "head_t1_cap"));
        // editable returns the local edit if present, else the self snapshot value, else identity
        // for a key self does not wear.
        assertEquals(t(edit), AccessoryTransformStore.editable(K1));
        assertEquals(t(V), AccessoryTransformStore.editable(K2));
        assertEquals(t(FitSnapshot.IDENTITY), AccessoryTransformStore.editable("fit_" + "c".repeat(32)));
        // A translation of 3 exceeds the range of 2, so the local setter applies the same bounds
        // as the entry record.
        assertThrows(IllegalArgumentException.class, () -> AccessoryFitStore.setLocal(K2, t(3, 0, 0, 0, 0, 0, 1)));

        // same server values again: kept; another subject's snapshot: kept
        sendFit(self, entry("head_t1_cap", K1, V, new byte[0]), entry("head_t1_hat", K2, V, new byte[0]));
        // A snapshot for another subject, even with different values under K1, does not touch the
        // local player's preview.
        sendFit(OTHER, entry("head_t1_cap", K1, edit, new byte[0]));
        assertTrue(AccessoryFitStore.hasLocal(K1));
        // server values changed: dropped
        sendFit(self, entry("head_t1_cap", K1, FitSnapshot.IDENTITY, new byte[0]), entry("head_t1_hat", K2, V, new byte[0]));
        assertFalse(AccessoryFitStore.hasLocal(K1));
        // With the preview gone, the effective value falls back to the identity the server just
        // sent.
        assertArrayEquals(FitSnapshot.IDENTITY, toArray(AccessoryFitStore.effective(self, "head_t1_cap")));
        // server values unchanged but equal to the preview (the save came back): dropped
        sendFit(self, entry("head_t1_cap", K1, FitSnapshot.IDENTITY, new byte[0]), entry("head_t1_hat", K2, edit, new byte[0]));
        // The preview matches what the server already holds, so the next identical snapshot drops
        // it rather than keeping it.
        AccessoryTransformStore.setLocal(K2, t(edit));
        sendFit(self, entry("head_t1_cap", K1, FitSnapshot.IDENTITY, new byte[0]), entry("head_t1_hat", K2, edit, new byte[0]));
        assertFalse(AccessoryFitStore.hasLocal(K2));
        // the key is no longer worn: dropped
        AccessoryTransformStore.setLocal(K1, t(edit));
        sendFit(self, entry("head_t1_hat", K2, edit, new byte[0]));
        assertFalse(AccessoryFitStore.hasLocal(K1));

        // head mesh: the local edit shows on the own avatar only; the own snapshot drops it, others' do not
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(self.toString(), 1, "mesh_t1_a", V));
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(OTHER.toString(), 1, "mesh_t1_a", V));
        // The mesh edit is set after both subjects already have stored values, so the effective
        // reads compare the edit against V.
        AccessoryTransformStore.setLocal("mesh_t1_a", t(edit));
        assertEquals(t(edit), AccessoryTransformStore.effective(self, "mesh_t1_a"));
        assertEquals(t(V), AccessoryTransformStore.effective(OTHER, "mesh_t1_a"));
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(OTHER.toString(), 1, "mesh_t1_a", V));
        assertTrue(HeadMeshTransformStore.hasLocal("mesh_t1_a"));
        // Only a snapshot for self clears the mesh preview; the delivery for OTHER on the line
        // above left it in place.
        ClientPlayNetworking.deliver(HeadMeshTransformPayload.CHANNEL, mesh(self.toString(), 1, "mesh_t1_a", V));
        assertFalse(HeadMeshTransformStore.hasLocal("mesh_t1_a"));
        assertEquals(t(V), AccessoryTransformStore.effective(self, "mesh_t1_a"));
    }

    /**
     * Field order matches the seven-value arrays used by FitSnapshot, so results compare directly
     * with assertArrayEquals.
     */
    static double[] toArray(Transform x) {
        return new double[] {x.tx(), x.ty(), x.tz(), x.rotX(), x.rotY(), x.rotZ(), x.scale()};
    }

    /** AccessoryTransformStore routes mesh_ and fit_ keys to their stores, others LOCAL then subject; configLine formats. */
    @Test
    void transformStoreRoutingAndConfigLines() {
        UUID self = self();
        Transform a = t(0.1, 0.2, 0.3, 90, -45.5, 0, 1.25), b = t(1, 1, 1, 1, 1, 1, 1);
        // The mesh_ prefix routes to HeadMeshTransformStore and fit_ to AccessoryFitStore; any
        // other key stays in AccessoryTransformStore itself.
        AccessoryTransformStore.setLocal("mesh_t1_a", a);
        assertTrue(HeadMeshTransformStore.hasLocal("mesh_t1_a"));
        AccessoryTransformStore.setLocal(K1, a);
        assertTrue(AccessoryFitStore.hasLocal(K1));
        assertTrue(AccessoryTransformStore.hasLocal("mesh_t1_a") && AccessoryTransformStore.hasLocal(K1));
        assertFalse(AccessoryTransformStore.hasLocal("t1_gold_12"));

        // The key is the name and the number joined by an underscore, "t1_gold" and 12 giving
        // "t1_gold_12".
        String key = AccessoryTransformStore.key("t1_gold", 12);
        assertEquals("t1_gold_12", key);
        AccessoryTransformStore.replaceSubject(OTHER, Map.of(key, b));
        assertEquals(b, AccessoryTransformStore.effective(OTHER, key));
        // With no local edit, a plain key resolves only through the subject's values, so a null
        // subject and self, who has none, both get null.
        assertNull(AccessoryTransformStore.effective(null, key));
        assertNull(AccessoryTransformStore.effective(self, key));
        AccessoryTransformStore.setLocal(key, a);
        // Unlike fit and mesh keys, a local edit on a plain key wins for every subject, OTHER and
        // null included.
        assertEquals(a, AccessoryTransformStore.effective(OTHER, key));
        assertEquals(a, AccessoryTransformStore.effective(null, key));
        assertFalse(HeadMeshTransformStore.hasLocal(key) || AccessoryFitStore.hasLocal(key));
        // Translation and scale print with four decimals and rotations with two, e.g. -45.5
        // becomes -45.50; plain keys use "key: [..]" with commas, mesh keys a fixed label with
        // semicolons.
        assertEquals("t1_gold_12: [0.1000, 0.2000, 0.3000, 90.00, -45.50, 0.00, 1.2500]", AccessoryTransformStore.configLine(key));
        assertEquals("ACCESSORY_HEAD_TRANSFORM: 0.1000;0.2000;0.3000;90.00;-45.50;0.00;1.2500", AccessoryTransformStore.configLine("mesh_t1_a"));
        AccessoryTransformStore.clearLocal(key);
        AccessoryTransformStore.clearLocal("mesh_t1_a");
        AccessoryTransformStore.clearLocal(K1);
        assertFalse(AccessoryTransformStore.hasLocal(key) || AccessoryTransformStore.hasLocal("mesh_t1_a") || AccessoryTransformStore.hasLocal(K1));
        // Clearing the local edit brings back OTHER's subject value b.
        assertEquals(b, AccessoryTransformStore.effective(OTHER, key));
        // nothing stored for the local player: back-hand defaults, head-mesh identity
        assertEquals(new Transform(ItemDisplayDebugConfig.txBackHand, ItemDisplayDebugConfig.tyBackHand, ItemDisplayDebugConfig.tzBackHand,
                ItemDisplayDebugConfig.rotXBackHand, ItemDisplayDebugConfig.rotYBackHand, ItemDisplayDebugConfig.rotZBackHand,
                ItemDisplayDebugConfig.scaleBackHand), AccessoryTransformStore.editable(key));
        // After clearLocal the mesh key has nothing for the local player, so its line prints the
        // identity transform.
        assertEquals("ACCESSORY_HEAD_TRANSFORM: 0.0000;0.0000;0.0000;0.00;0.00;0.00;1.0000", AccessoryTransformStore.configLine("mesh_t1_a"));
        // Passing null removes the subject's values, so the later lookup finds nothing.
        AccessoryTransformStore.replaceSubject(OTHER, null);
        assertNull(AccessoryTransformStore.effective(OTHER, key));
    }
}
