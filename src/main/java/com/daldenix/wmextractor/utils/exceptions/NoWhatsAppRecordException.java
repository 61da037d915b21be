/*
 * Checked, message-only exception that parsing throws when none of a backup's records belong to
 * the app.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class NoWhatsAppRecordException extends Exception {

	public NoWhatsAppRecordException(String message) {
		super(message);
	}
}
