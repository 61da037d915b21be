/*
 * Checked, message-only exception that the parser worker throws for an encrypted backup.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class EncryptedBackupException extends Exception {

	public EncryptedBackupException(String message) {
		super(message);
	}
}
