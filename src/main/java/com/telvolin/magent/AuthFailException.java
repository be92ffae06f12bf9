package com.telvolin.magent;

import java.io.IOException;

/**
 * The gateway refused the login.
 */
public class AuthFailException extends IOException {
	private static final long serialVersionUID = 1L;

	public AuthFailException(String message) {
		super(message);
	}
}
