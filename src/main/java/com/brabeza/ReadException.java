package com.brabeza;

/** A workbook could not be read; the cause says why. */
public class ReadException extends Exception {
	public ReadException(Exception cause, String message) {
		super(message, cause);
	}
}
