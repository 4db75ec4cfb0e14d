package com.syrerio.dsm.cloud.api;

import java.io.File;
import java.net.URI;
import java.util.Properties;

/**
 * Chooses the provider for a cloud type and URL given by the server.
 */
public class CloudTypeParser {

	private final CloudTypes cloudType;
	private final String url;

	/**
	 * @throws IllegalArgumentException for a cloud type that is not known
	 */
	public CloudTypeParser(String cloudType, String url) {
		this.cloudType = CloudTypes.valueOf(cloudType.trim().toLowerCase());
		this.url = url;
	}

	public Provider getProvider() {
		switch (cloudType) {
		case s3:
			return new ProviderS3Retry(url);
		case ibmcos:
			return new ProviderIBMRetry(url);
		case google:
			return new ProviderRetry(new ProviderGoogle(url));
		case file:
			Properties overrides = new Properties();
			overrides.setProperty("jclouds.filesystem.basedir", new File(URI.create(url)).getPath());
			return new ProviderRetry(new ProviderJClouds(cloudType.getContextBuilderName(), url, overrides));
		default:
			throw new IllegalArgumentException("No provider for cloud type " + cloudType);
		}
	}
}
