/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class MissingFileException extends Exception {

	public MissingFileException(String message) {
		super(message);
	}
}
