/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage;

public class AmazonServiceException extends SdkClientException {

    private static final long serialVersionUID = 1L;

    private final com.amazonaws.AmazonServiceException e;

    public AmazonServiceException(com.amazonaws.AmazonServiceException e) {
        super(e.getMessage(), e.getCause());
        this.e = e;
    }

    public int getStatusCode() {
        return e.getStatusCode();
    }

    public String getErrorCode() {
        return e.getErrorCode();
    }

    public String getErrorMessage() {
        return e.getErrorMessage();
    }

    public String getRawResponseContent() {
        return e.getRawResponseContent();
    }
}
