/*
 * Checked exception type that adds nothing to Exception.
 */
package com.daldenix.wmextractor.models.jsonrpc.exceptions;

public class UiObjectNotFoundException extends Exception {
}
