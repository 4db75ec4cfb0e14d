/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage;

public class SdkClientException extends AmazonClientException {

    private static final long serialVersionUID = 1L;

    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
