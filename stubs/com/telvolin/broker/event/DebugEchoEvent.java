/*
 * Stand-in for the broker framework's debug echo switch (the framework can't be had here).
 * On when the system property debug.echo is true.
 */
package com.telvolin.broker.event;

public final class DebugEchoEvent {
	private static final boolean ENABLE = Boolean.getBoolean("debug.echo");

	private DebugEchoEvent() {
	}

	public static boolean isEnable() {
		return ENABLE;
	}
}
