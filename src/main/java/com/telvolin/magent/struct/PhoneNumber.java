package com.telvolin.magent.struct;

public final class PhoneNumber {
	private PhoneNumber() {
	}

	/**
	 * The digits of number, e.g. "010-1234-5678" gives "01012345678". null gives "".
	 */
	public static String filter(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}
}
