/*
 * Marital status choices, each with a display label returned by toString and a one-letter code
 * from getCode; for example, Divorced gives "D".
 */
package com.torroza.ads;

public enum MaritalStatus {
	Single("Single", "S"),
	Married("Married", "M"),
	Divorced("Divorced", "D"),
	Other("Other", "O");

	private final String label;
	private final String code;

	MaritalStatus(String label, String code) {
		this.label = label;
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	@Override
	public String toString()  {
		return this.label;
	}
}
