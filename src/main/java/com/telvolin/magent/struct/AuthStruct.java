/*
 * Holds the CONNECT login fields as bytes, encoded once when the object is built.
 */
package com.telvolin.magent.struct;

import com.telvolin.magent.config.MagentConfig;

/**
 * The login that an adapter sends in CONNECT.
 */
public class AuthStruct {
	private final byte[] id;
	private final byte[] pass;
	private final byte[] ver;

	/**
	 * Each value is encoded in mms.charset as loaded at this moment; a null argument makes
	 * String.getBytes throw.
	 */
	public AuthStruct(String id, String pass, String ver) {
		this.id = MagentConfig.getBytes(id);
		this.pass = MagentConfig.getBytes(pass);
		this.ver = MagentConfig.getBytes(ver);
	}

	public byte[] getId() {
		return id;
	}

	public byte[] getPass() {
		return pass;
	}

	public byte[] getVer() {
		return ver;
	}
}
