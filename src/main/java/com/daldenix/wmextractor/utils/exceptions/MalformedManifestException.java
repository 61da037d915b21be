/*
 * Checked, message-only exception that parsing throws for a manifest database it cannot read.
 */
package com.daldenix.wmextractor.utils.exceptions;

public class MalformedManifestException extends Exception {

	public MalformedManifestException(String message) {
		super(message);
	}
}
