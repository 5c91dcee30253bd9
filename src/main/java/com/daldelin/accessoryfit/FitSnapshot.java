/*
 * Holds one subject's accessory fittings and converts them to and from a size-capped binary form.
 * The record constructors validate every fitting, so each instance, including one built by decode,
 * meets the count, uniqueness, pattern and range rules. Entry copies its arrays in and out, so a
 * snapshot cannot be changed after construction.
 */
package com.daldelin.accessoryfit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record FitSnapshot(UUID subject, List<Entry> entries) {
	public static final int MAX_PACKET = 32766, MAX_ITEM = 8192, MAX_ENTRIES = 16;
	public static final String CHANNEL = "equipmentlib:accessory_fit";
	/**
	 * Zero offsets and rotations at scale 1, in transform order.
	 */
	public static final double[] IDENTITY = {0,0,0,0,0,0,1};
	/**
	 * Rejects more than 16 entries and any repeated model or key.
	 */
	public FitSnapshot { Objects.requireNonNull(subject); entries = List.copyOf(entries); if (entries.size() > MAX_ENTRIES) throw new IllegalArgumentException("too many fittings"); Set<String> models = new HashSet<>(), keys = new HashSet<>(); for (var entry : entries) if (!models.add(entry.model()) || !keys.add(entry.key())) throw new IllegalArgumentException("duplicate fitting"); }
	/**
	 * A model is mesh_ or head_ plus 1 to 160 of [a-z0-9_]; item may be empty.
	 */
	public record Entry(String model, String key, double[] values, byte[] item) { public Entry { if (model == null || !model.matches("(?:mesh|head)_[a-z0-9_]{1,160}") || !validKey(key) || !validValues(values) || item == null || item.length > MAX_ITEM) throw new IllegalArgumentException("invalid fitting entry"); values = values.clone(); item = item.clone(); } public double[] values() { return values.clone(); } public byte[] item() { return item.clone(); } }
	public static boolean validKey(String key) { return key != null && key.matches("fit_[a-f0-9]{32}"); }
	/**
	 * Offsets must be within ±2, rotations within ±360 and scale from 0.05 to 5, so for example
	 * scale 0.04 fails.
	 */
	public static boolean validValues(double[] v) { if (v == null || v.length != 7) return false; for (double n : v) if (!Double.isFinite(n)) return false; for (int i = 0; i < 3; i++) if (Math.abs(v[i]) > 2) return false; for (int i = 3; i < 6; i++) if (Math.abs(v[i]) > 360) return false; return v[6] >= 0.05 && v[6] <= 5; }
	/**
	 * Writes version 1, the UUID, the count, then per entry the model, key, seven doubles, item
	 * length and item bytes. Size is checked only after writing: each entry costs 100 bytes plus
	 * its model characters and item, so 16 entries with 4096-byte items exceed 32766.
	 */
	public byte[] encode() throws IOException { var bytes = new ByteArrayOutputStream(); var out = new DataOutputStream(bytes); out.writeByte(1); out.writeLong(subject.getMostSignificantBits()); out.writeLong(subject.getLeastSignificantBits()); out.writeInt(entries.size()); for (var e : entries) { out.writeUTF(e.model()); out.writeUTF(e.key()); for (double n : e.values()) out.writeDouble(n); out.writeInt(e.item().length); out.write(e.item()); } out.flush(); if (bytes.size() > MAX_PACKET) throw new IOException("fitting snapshot exceeds plugin message limit"); return bytes.toByteArray(); }
	/**
	 * Repeats encode's limits, also checks each item length against the bytes still unread,
	 * rejects trailing bytes and turns validation errors into IOException.
	 */
	public static FitSnapshot decode(byte[] bytes) throws IOException { if (bytes == null || bytes.length > MAX_PACKET) throw new IOException("invalid fitting packet size"); try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) { if (in.readUnsignedByte() != 1) throw new IOException("unknown fitting protocol"); var subject = new UUID(in.readLong(), in.readLong()); int count = in.readInt(); if (count < 0 || count > MAX_ENTRIES) throw new IOException("invalid fitting count"); var entries = new ArrayList<Entry>(); for (int i = 0; i < count; i++) { var model = in.readUTF(); var key = in.readUTF(); var values = new double[7]; for (int j = 0; j < 7; j++) values[j] = in.readDouble(); int size = in.readInt(); if (size < 0 || size > MAX_ITEM || size > in.available()) throw new IOException("invalid item size"); entries.add(new Entry(model, key, values, in.readNBytes(size))); } if (in.available() != 0) throw new IOException("trailing fitting bytes"); return new FitSnapshot(subject, entries); } catch (IllegalArgumentException e) { throw new IOException(e); } }
}
