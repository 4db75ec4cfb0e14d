/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

public class ListObjectsV2Request extends com.amazonaws.services.s3.model.ListObjectsV2Request implements AmazonWebServiceRequest {

    public ListObjectsV2Request() {
        super();
    }

    @Override
    public ListObjectsV2Request withBucketName(String value) {
        super.withBucketName(value);
        return this;
    }

    @Override
    public ListObjectsV2Request withPrefix(String value) {
        super.withPrefix(value);
        return this;
    }

    @Override
    public ListObjectsV2Request withDelimiter(String value) {
        super.withDelimiter(value);
        return this;
    }

    @Override
    public ListObjectsV2Request withStartAfter(String value) {
        super.withStartAfter(value);
        return this;
    }

    @Override
    public ListObjectsV2Request withContinuationToken(String value) {
        super.withContinuationToken(value);
        return this;
    }

    @Override
    public ListObjectsV2Request withMaxKeys(Integer value) {
        super.withMaxKeys(value);
        return this;
    }
}
