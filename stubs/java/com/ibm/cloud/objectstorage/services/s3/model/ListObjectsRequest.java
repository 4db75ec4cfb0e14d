/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

public class ListObjectsRequest extends com.amazonaws.services.s3.model.ListObjectsRequest implements AmazonWebServiceRequest {

    public ListObjectsRequest() {
        super();
    }

    @Override
    public ListObjectsRequest withBucketName(String value) {
        super.withBucketName(value);
        return this;
    }

    @Override
    public ListObjectsRequest withMarker(String value) {
        super.withMarker(value);
        return this;
    }

    @Override
    public ListObjectsRequest withMaxKeys(Integer value) {
        super.withMaxKeys(value);
        return this;
    }
}
