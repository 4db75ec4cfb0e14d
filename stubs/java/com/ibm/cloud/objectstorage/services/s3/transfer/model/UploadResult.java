/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): the result of a
 * transfer-manager upload, read from the AWS SDK's.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer.model;

public class UploadResult {

    private final com.amazonaws.services.s3.transfer.model.UploadResult result;

    public UploadResult(com.amazonaws.services.s3.transfer.model.UploadResult result) {
        this.result = result;
    }

    public String getKey() {
        return result.getKey();
    }

    public String getETag() {
        return result.getETag();
    }

    public String getVersionId() {
        return result.getVersionId();
    }

    public String getBucketName() {
        return result.getBucketName();
    }
}
