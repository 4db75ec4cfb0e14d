/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage;

public class ClientConfiguration extends com.amazonaws.ClientConfiguration {

    @Override
    public ClientConfiguration withMaxConnections(int maxConnections) {
        super.withMaxConnections(maxConnections);
        return this;
    }

    @Override
    public ClientConfiguration withUserAgentPrefix(String prefix) {
        super.withUserAgentPrefix(prefix);
        return this;
    }
}
