/*
 * Keeps the latest fittings per subject plus the local player's unsaved preview values. replace
 * stores each incoming snapshot and prunes previews, while effective and editable read a preview
 * first and fall back to stored values.
 */
package com.daldelin.accessoryfit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FitState {
	/**
	 * subjects maps subject to model to entry; preview is keyed by fit key, not by subject.
	 */
	private final Map<UUID, Map<String, FitSnapshot.Entry>> subjects = new HashMap<>(); private final Map<String, double[]> preview = new HashMap<>();
	/**
	 * Only the local subject's snapshot prunes previews. A preview survives only if its key is in
	 * both the old and new snapshot with unchanged values that still differ from it, so a first
	 * snapshot, a dropped key, server-changed values or a matching preview all remove it.
	 */
	public void replace(FitSnapshot snapshot, UUID self) { var fresh = new LinkedHashMap<String, FitSnapshot.Entry>(); for (var e : snapshot.entries()) fresh.put(e.model(), e); var previous = subjects.put(snapshot.subject(), Map.copyOf(fresh)); if (!snapshot.subject().equals(self)) return; var byKey = new HashMap<String, FitSnapshot.Entry>(); for (var e : fresh.values()) byKey.put(e.key(), e); var oldByKey = new HashMap<String, FitSnapshot.Entry>(); if (previous != null) for (var e : previous.values()) oldByKey.put(e.key(), e); preview.entrySet().removeIf(p -> { var now = byKey.get(p.getKey()); var old = oldByKey.get(p.getKey()); return now == null || old == null || !Arrays.equals(now.values(), old.values()) || Arrays.equals(now.values(), p.getValue()); }); }
	public FitSnapshot.Entry entry(UUID subject, String model) { return subjects.getOrDefault(subject, Map.of()).get(model); }
	public double[] effective(UUID subject, String model, UUID self) { var e = entry(subject, model); if (e == null) return null; var local = subject.equals(self) ? preview.get(e.key()) : null; return local == null ? e.values() : local.clone(); }
	/**
	 * Falls back from the preview to the local entry with that key, then to a copy of IDENTITY.
	 */
	public double[] editable(UUID self, String key) { var local = preview.get(key); if (local != null) return local.clone(); for (var e : subjects.getOrDefault(self, Map.of()).values()) if (e.key().equals(key)) return e.values(); return FitSnapshot.IDENTITY.clone(); }
	public void preview(String key, double[] values) { if (FitSnapshot.validKey(key) && FitSnapshot.validValues(values)) preview.put(key, values.clone()); else throw new IllegalArgumentException("invalid fitting preview"); }
	public boolean hasPreview(String key) { return preview.containsKey(key); }
	public void clearPreview(String key) { preview.remove(key); }
	public void clear() { subjects.clear(); preview.clear(); }
}
