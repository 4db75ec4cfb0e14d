/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class HeadBucketResult {

    private final com.amazonaws.services.s3.model.HeadBucketResult result;

    public HeadBucketResult(com.amazonaws.services.s3.model.HeadBucketResult result) {
        this.result = result;
    }
}
