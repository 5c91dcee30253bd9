/*
 * Carries an accessory fit snapshot as raw bytes, identified through FitSnapshot.CHANNEL; the
 * codec copies bytes without parsing them.
 */
package com.velradex.equipmentlib.client.debug;

import com.daldelin.accessoryfit.FitSnapshot;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AccessoryFitPayload(byte[] data) implements class_8710 {
	public static final class_8710.class_9154<AccessoryFitPayload> ID = new class_8710.class_9154<>(class_2960.method_60654(FitSnapshot.CHANNEL));
	/**
	 * decode refuses more than MAX_PACKET readable bytes before allocating, then takes every
	 * remaining byte; encode writes the array unchanged.
	 */
	public static final class_9139<class_9129, AccessoryFitPayload> CODEC = new class_9139<>() { @Override public AccessoryFitPayload decode(class_9129 buf) { if (buf.readableBytes() > FitSnapshot.MAX_PACKET) throw new IllegalArgumentException("oversized accessory fit"); var bytes = new byte[buf.readableBytes()]; buf.method_52979(bytes); return new AccessoryFitPayload(bytes); } @Override public void encode(class_9129 buf, AccessoryFitPayload value) { buf.method_52983(value.data()); } };
	@Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
