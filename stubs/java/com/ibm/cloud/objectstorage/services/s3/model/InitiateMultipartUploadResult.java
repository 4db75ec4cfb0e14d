/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class InitiateMultipartUploadResult {

    private final com.amazonaws.services.s3.model.InitiateMultipartUploadResult result;

    public InitiateMultipartUploadResult(com.amazonaws.services.s3.model.InitiateMultipartUploadResult result) {
        this.result = result;
    }

    public String getKey() {
        return result.getKey();
    }

    public String getBucketName() {
        return result.getBucketName();
    }

    public String getUploadId() {
        return result.getUploadId();
    }
}
