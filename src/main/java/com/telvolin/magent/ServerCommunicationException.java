package com.telvolin.magent;

import java.io.IOException;

/**
 * The gateway could not be reached.
 */
public class ServerCommunicationException extends IOException {
	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}
}
