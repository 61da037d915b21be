/*
 * Checked, message-only exception that the list worker throws when it finds no backup.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class NoITunesBackupException extends Exception {

	public NoITunesBackupException(String message) {
		super(message);
	}
}
