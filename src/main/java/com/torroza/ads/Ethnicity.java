/*
 * Ethnicity choices, each with a display label returned by toString and a numeric string code from
 * getCode; for example, Asian gives "1".
 */
package com.torroza.ads;

public enum Ethnicity {
	African_American("African-American", "0"),
	Asian("Asian", "1"),
	Hispanic("Hispanic", "2"),
	White("White", "3"),
	Other("Other", "4");

	private final String label;
	private final String code;

	Ethnicity(String label, String code) {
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
