/*
 * Unchecked exception with only a no-argument constructor, so it carries no message.
 */
package com.syrerio.dsm.cloud.api;

public class InvalidURLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
