/*
 * Fixed bytes for writing file parts: for each media type, a header that opens a quoted file name
 * and a tail that closes the quote and ends the line, then the Content-Svc values for all carriers
 * or a single one.
 */
package com.telvolin.magent.struct;

/**
 * Header bytes of the file parts (header, file name, tail) and the Content-Svc carrier values.
 */
public final class MimeTypeConfig {
	/**
	 * These use the platform default charset, unlike text parts, which MagentConfig encodes in
	 * mms.charset.
	 */
	public static final byte[] IMG_HEADER_ARRAYS = "Content-Type: image/jpeg; name=\"".getBytes();
	public static final byte[] IMG_TAIL_ARRAYS = "\"\r\n".getBytes();
	public static final byte[] SND_HEADER_ARRAYS = "Content-Type: audio/mpeg; name=\"".getBytes();
	public static final byte[] SND_TAIL_ARRAYS = "\"\r\n".getBytes();
	public static final byte[] MP_HEADER_ARRAYS = "Content-Type: video/mp4; name=\"".getBytes();
	public static final byte[] MP_TAIL_ARRAYS = "\"\r\n".getBytes();

	public static final byte[] ALL_ARRAYS = "ALL;\r\n".getBytes();
	public static final byte[] SKT_ARRAYS = "SKT;\r\n".getBytes();
	public static final byte[] KTF_ARRAYS = "KTF;\r\n".getBytes();
	public static final byte[] LGT_ARRAYS = "LGT;\r\n".getBytes();

	private MimeTypeConfig() {
	}
}
