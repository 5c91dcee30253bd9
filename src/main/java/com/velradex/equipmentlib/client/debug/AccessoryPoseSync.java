package com.velradex.equipmentlib.client.debug;

import java.util.function.Consumer;

/**
 * Связь редактора посадки с сетевым кодом: отправитель и флаг разрешения задаются извне.
 */
public final class AccessoryPoseSync {
	/**
	 * A null sender means saves cannot be sent, and the editor falls back to the config line.
	 * Volatile so values set on one thread are seen on others.
	 */
	private static volatile Consumer<String> sender;
	private static volatile boolean allowed;

	private AccessoryPoseSync() {}

	public static void setSender(Consumer<String> value) {
		sender = value;
	}

	public static Consumer<String> sender() {
		return sender;
	}

	public static void setAllowed(boolean value) {
		allowed = value;
	}

	public static boolean allowed() {
		return allowed;
	}
}
