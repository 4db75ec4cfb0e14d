/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult;

public class Upload extends Transfer {

    private final com.amazonaws.services.s3.transfer.Upload upload;

    Upload(com.amazonaws.services.s3.transfer.Upload upload) {
        super(upload);
        this.upload = upload;
    }

    public UploadResult waitForUploadResult() throws InterruptedException {
        try {
            return new UploadResult(upload.waitForUploadResult());
        } catch (com.amazonaws.AmazonClientException e) {
            throw com.ibm.cloud.objectstorage.AmazonClientException.of(e);
        }
    }

    public void abort() {
        upload.abort();
    }
}
