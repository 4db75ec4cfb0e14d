/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

public class InitiateMultipartUploadRequest extends com.amazonaws.services.s3.model.InitiateMultipartUploadRequest implements AmazonWebServiceRequest {

    public InitiateMultipartUploadRequest(String bucketName, String key, ObjectMetadata objectMetadata) {
        super(bucketName, key, objectMetadata);
    }

    @Override
    public InitiateMultipartUploadRequest withStorageClass(String value) {
        super.withStorageClass(value);
        return this;
    }
}
