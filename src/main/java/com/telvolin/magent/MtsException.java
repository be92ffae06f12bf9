package com.telvolin.magent;

/**
 * A failure in the agent's own processing.
 */
public class MtsException extends Exception {
	private static final long serialVersionUID = 1L;

	public MtsException(String message) {
		super(message);
	}
}
