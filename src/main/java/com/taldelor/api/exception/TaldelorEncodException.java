/*
 * A checked exception that carries only a message.
 */
package com.taldelor.api.exception;

public class TaldelorEncodException extends Exception {

	public TaldelorEncodException(String message) {
		super(message);
	}
}
