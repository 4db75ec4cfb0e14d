/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class UploadPartResult {

    private final com.amazonaws.services.s3.model.UploadPartResult result;

    public UploadPartResult(com.amazonaws.services.s3.model.UploadPartResult result) {
        this.result = result;
    }

    public PartETag getPartETag() {
        return result.getPartETag() == null ? null : new PartETag(result.getPartNumber(), result.getETag());
    }

    public String getETag() {
        return result.getETag();
    }
}
