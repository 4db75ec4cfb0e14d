/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

public class ListPartsRequest extends com.amazonaws.services.s3.model.ListPartsRequest implements AmazonWebServiceRequest {

    public ListPartsRequest(String bucketName, String key, String uploadId) {
        super(bucketName, key, uploadId);
    }
}
