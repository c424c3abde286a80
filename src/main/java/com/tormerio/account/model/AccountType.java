/*
 * Enumerates the supported account kinds, each with an integer code, and resolves them from names
 * case-insensitively.
 */
package com.tormerio.account.model;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.Locale;

public enum AccountType {
	UNKNOWN(-1),
	PHONE(0),
	FACEBOOK(1),
	INSTAGRAM(2),
	TWITTER(3),
	GOOGLE(4);

	/**
	 * Maps each code to its constant, e.g. 3 to TWITTER.
	 */
	private static final SparseArray<AccountType> typesById;

	static {
		typesById = new SparseArray<AccountType>();
		for (AccountType type : values()) {
			typesById.put(type.getCode(), type);
		}
	}

	private int code;

	AccountType(int code) {
		this.code = code;
	}

	/**
	 * Matching ignores case, so "google" gives GOOGLE; unmatched names give UNKNOWN, and a null
	 * name throws NullPointerException.
	 */
	@SuppressLint("DefaultLocale")
	public static AccountType fromName(String name) {
		for (AccountType type : values()) {
			if (name.equalsIgnoreCase(type.name())) {
				return type;
			}
		}
		return UNKNOWN;
	}

	public int getCode() {
		return code;
	}

	public String getLowerCaseName() {
		return this.name().toLowerCase(Locale.ENGLISH);
	}
}
