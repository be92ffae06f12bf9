/*
 * Stand-in for the broker framework's IO helper (the framework can't be had here).
 */
package com.telvolin.broker.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class IOUtil {
	private IOUtil() {
	}

	/** Writes the whole file to out, without flushing or closing out. */
	public static void transferFileToStream(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
	}
}
