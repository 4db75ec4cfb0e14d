package com.syrerio.dsm.cloud.api;

/**
 * The kind of object storage behind an endpoint, as reported to the server.
 */
public enum CloudVendor {
	Unknown("Unknown"),
	S3_AWS("Amazon S3"),
	S3_IBM_COS("IBM Cloud Object Storage");

	private final String displayName;

	private CloudVendor(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * A handler with no session reports Unknown's display name, as FileCloudTest checks.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
