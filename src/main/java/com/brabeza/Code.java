package com.brabeza;

/** One numeric code of a row's code list. */
public class Code {
	public final int value;

	public Code(int value) {
		this.value = value;
	}
}
