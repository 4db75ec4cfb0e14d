/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

public class CopyObjectRequest extends com.amazonaws.services.s3.model.CopyObjectRequest implements AmazonWebServiceRequest {

    public CopyObjectRequest(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
        super(sourceBucketName, sourceKey, destinationBucketName, destinationKey);
    }

    public CopyObjectRequest withStorageClass(StorageClass storageClass) {
        super.withStorageClass(com.amazonaws.services.s3.model.StorageClass.valueOf(storageClass.name()));
        return this;
    }
}
