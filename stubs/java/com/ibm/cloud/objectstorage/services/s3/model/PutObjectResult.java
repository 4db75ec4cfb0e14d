/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class PutObjectResult {

    private final com.amazonaws.services.s3.model.PutObjectResult result;

    public PutObjectResult(com.amazonaws.services.s3.model.PutObjectResult result) {
        this.result = result;
    }

    public String getVersionId() {
        return result.getVersionId();
    }

    public String getETag() {
        return result.getETag();
    }
}
