package com.telvolin.magent;

import java.io.IOException;

/**
 * A block from the gateway broke the protocol.
 */
public class ProtocolInvalidException extends IOException {
	private static final long serialVersionUID = 1L;

	public ProtocolInvalidException(String message) {
		super(message);
	}
}
