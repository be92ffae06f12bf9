/*
 * Stand-in for the broker framework's constants (the framework can't be had here).
 */
package com.telvolin.broker.lang;

public final class Constant {
	public static final byte[] NEW_LINE_BYTES = { '\r', '\n' };

	private Constant() {
	}
}
