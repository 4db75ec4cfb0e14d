/*
 * Unchecked exception carrying a message together with the underlying cause.
 */
package com.syrerio.dsm.cloud.api;

public class SPInternalErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SPInternalErrorException(String text, Throwable t) {
		super(text, t);
	}

}
