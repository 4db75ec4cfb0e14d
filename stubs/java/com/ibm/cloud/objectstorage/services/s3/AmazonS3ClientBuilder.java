/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;

public class AmazonS3ClientBuilder {

    private AWSStaticCredentialsProvider credentials;
    private ClientConfiguration configuration = new ClientConfiguration();
    private boolean pathStyle;
    private AwsClientBuilder.EndpointConfiguration endpoint;

    AmazonS3ClientBuilder() {
    }

    public AmazonS3ClientBuilder withCredentials(AWSStaticCredentialsProvider credentials) {
        this.credentials = credentials;
        return this;
    }

    public AmazonS3ClientBuilder withClientConfiguration(ClientConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public AmazonS3ClientBuilder withPathStyleAccessEnabled(boolean pathStyle) {
        this.pathStyle = pathStyle;
        return this;
    }

    public AmazonS3ClientBuilder withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public AmazonS3 build() {
        return new AmazonS3Client(credentials, configuration, endpoint, pathStyle);
    }
}
