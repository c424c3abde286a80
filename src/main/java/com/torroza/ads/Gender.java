/*
 * Gender choices, each with a display label returned by toString and a one-letter code from
 * getCode; for example, Female gives "F".
 */
package com.torroza.ads;

public enum Gender {
	Male("Male", "M"),
	Female("Female", "F"),
	Other("Other", "O");

	private final String label;
	private final String code;

	Gender(String label, String code) {
		this.label = label;
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
