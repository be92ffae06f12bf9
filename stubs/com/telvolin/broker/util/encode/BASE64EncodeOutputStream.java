/*
 * Stand-in for the broker framework's base64 encoder stream (the framework can't be had here).
 * Encodes every three bytes into four characters on the wrapped stream, breaking lines with CRLF
 * after lineLength characters. reset and flush both complete the pending group with padding.
 */
package com.telvolin.broker.util.encode;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64EncodeOutputStream extends OutputStream {
	private final OutputStream out;
	private final int lineLength;
	private final byte[] group = new byte[3];
	private int pending = 0;
	private int column = 0;

	private BASE64EncodeOutputStream(OutputStream out, int lineLength) {
		this.out = out;
		this.lineLength = lineLength;
	}

	public static BASE64EncodeOutputStream getInstance(OutputStream out, int lineLength) {
		return new BASE64EncodeOutputStream(out, lineLength);
	}

	@Override
	public void write(int b) throws IOException {
		group[pending++] = (byte) b;
		if (pending == 3) {
			completeGroup();
		}
	}

	private void completeGroup() throws IOException {
		if (pending == 0) {
			return;
		}
		byte[] chars = Base64.getEncoder().encode(java.util.Arrays.copyOf(group, pending));
		pending = 0;
		for (byte c : chars) {
			if (column == lineLength) {
				out.write('\r');
				out.write('\n');
				column = 0;
			}
			out.write(c);
			column++;
		}
	}

	/** Completes the pending group and starts a new line count. */
	public void reset() throws IOException {
		completeGroup();
		column = 0;
	}

	@Override
	public void flush() throws IOException {
		completeGroup();
		out.flush();
	}
}
