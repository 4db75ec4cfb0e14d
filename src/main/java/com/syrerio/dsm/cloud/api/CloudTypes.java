package com.syrerio.dsm.cloud.api;

/**
 * The cloud types the server passes, with the jclouds context builder of those that go through jclouds.
 */
public enum CloudTypes {
	s3(null),
	ibmcos(null),
	google(null),
	file("filesystem");

	private final String contextBuilderName;

	private CloudTypes(String contextBuilderName) {
		this.contextBuilderName = contextBuilderName;
	}

	public String getContextBuilderName() {
		return contextBuilderName;
	}
}
