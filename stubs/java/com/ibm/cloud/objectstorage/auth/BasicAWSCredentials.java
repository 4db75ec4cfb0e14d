/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.auth;

public class BasicAWSCredentials extends com.amazonaws.auth.BasicAWSCredentials implements AWSCredentials {

    public BasicAWSCredentials(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }
}
