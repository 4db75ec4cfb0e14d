/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.client.builder;

public class AwsClientBuilder {

    public static class EndpointConfiguration {

        private final String serviceEndpoint;

        public EndpointConfiguration(String serviceEndpoint, String signingRegion) {
            this.serviceEndpoint = serviceEndpoint;
        }

        public String getServiceEndpoint() {
            return serviceEndpoint;
        }
    }
}
