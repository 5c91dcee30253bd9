/*
 * Holds received fit snapshots: apply decodes bytes into a shared FitState, and the accessors turn
 * stored or previewed values into EquipmentLibAPI transforms for the current player id. headStack
 * parses and caches each entry's item bytes per subject and model; apply drops that subject's
 * cache so the next lookup re-parses, and reset clears both.
 */
package com.velradex.equipmentlib.client.debug;

import com.daldelin.accessoryfit.FitSnapshot;
import com.daldelin.accessoryfit.FitState;
import com.velradex.equipmentlib.api.EquipmentLibAPI;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.slf4j.LoggerFactory;

public final class AccessoryFitStore {
	private static final FitState STATE = new FitState(); private static final Map<UUID, Map<String, class_1799>> STACKS = new ConcurrentHashMap<>();
	private AccessoryFitStore() {}
	/**
	 * A snapshot that fails to decode is logged and dropped, leaving earlier state untouched.
	 */
	public static void apply(byte[] bytes) { try { var snapshot = FitSnapshot.decode(bytes); STATE.replace(snapshot, selfId()); STACKS.remove(snapshot.subject()); } catch (Exception e) { LoggerFactory.getLogger(AccessoryFitStore.class).warn("Invalid accessory fitting snapshot: {}", e.getMessage()); } }
	/**
	 * Null when there is no local player; then no snapshot is treated as the player's own and
	 * effective ignores previews.
	 */
	private static UUID selfId() { class_746 player = class_310.method_1551().field_1724; return player == null ? null : player.method_5667(); }
	/**
	 * Index order matches setLocal's array: three offsets, three rotations, scale.
	 */
	private static EquipmentLibAPI.DisplayItem.Transform transform(double[] v) { return new EquipmentLibAPI.DisplayItem.Transform((float) v[0], (float) v[1], (float) v[2], (float) v[3], (float) v[4], (float) v[5], (float) v[6]); }
	public static EquipmentLibAPI.DisplayItem.Transform effective(UUID subject, String model) { if (subject == null || model == null) return null; var values = STATE.effective(subject, model, selfId()); return values == null ? null : transform(values); }
	public static EquipmentLibAPI.DisplayItem.Transform editable(String key) { return transform(STATE.editable(selfId(), key)); }
	public static boolean isKey(String key) { return FitSnapshot.validKey(key); }
	/**
	 * The fit key of the subject's entry for a model, or null when the snapshot holds none.
	 */
	public static String key(UUID subject, String model) { if (subject == null || model == null) return null; var e = STATE.entry(subject, model); return e == null ? null : e.key(); }
	/**
	 * Invalid keys are ignored silently, but values outside FitSnapshot.validValues, such as scale
	 * 0, make STATE.preview throw.
	 */
	public static void setLocal(String key, EquipmentLibAPI.DisplayItem.Transform t) { if (isKey(key)) STATE.preview(key, new double[] {t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale()}); }
	public static void clearLocal(String key) { if (key != null) STATE.clearPreview(key); }
	public static boolean hasLocal(String key) { return key != null && STATE.hasPreview(key); }
	/**
	 * Returns class_1799.field_8037 when the entry, its item bytes or the world is missing.
	 * Parsing uses a 2 MiB budget passed to class_2505.method_53899, and the result, including
	 * field_8037 after a failure, stays cached until apply for that subject or reset.
	 */
	public static class_1799 headStack(UUID subject, String model) { if (subject == null || model == null) return class_1799.field_8037; var e = STATE.entry(subject, model); if (e == null || e.item().length == 0) return class_1799.field_8037; class_638 world = class_310.method_1551().field_1687; if (world == null) return class_1799.field_8037; return STACKS.computeIfAbsent(subject, s -> new ConcurrentHashMap<>()).computeIfAbsent(model, k -> { try { class_2487 tag = class_2507.method_10629(new ByteArrayInputStream(e.item()), class_2505.method_53899(2L * 1024L * 1024L)); return class_1799.method_57360(world.method_30349(), tag).orElse(class_1799.field_8037); } catch (Exception error) { LoggerFactory.getLogger(AccessoryFitStore.class).warn("Invalid accessory item {}", model); return class_1799.field_8037; } }); }
	public static void reset() { STATE.clear(); STACKS.clear(); }
}
