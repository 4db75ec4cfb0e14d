package com.syrerio.dsm.cloud.api;

/**
 * Represents one S3 client at one endpoint going stale.
 */
public class S3StaleClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked. singleAttempt() catches it by name from connect() and treats it as a retryable
	 * attempt.
	 */
	public S3StaleClientException(String endpoint) {
		super("Stale S3Client for " + endpoint);
	}

}
