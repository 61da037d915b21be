/*
 * Checked exception for an unimplemented method, named in its message when given.
 */
package com.daldenix.wmextractor.models.jsonrpc.exceptions;

public class NotImplementedException extends Exception {

	public NotImplementedException() {
		// Do nothing		
	}
	
	public NotImplementedException(String method){
		super(method + " is not yet implemented in API level");	
	}
}
