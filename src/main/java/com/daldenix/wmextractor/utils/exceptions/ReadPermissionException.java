/*
 * Checked exception carrying just a message; any method that throws it has to declare it.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class ReadPermissionException extends Exception {

	public ReadPermissionException(String message) {
		super(message);
	}
}
