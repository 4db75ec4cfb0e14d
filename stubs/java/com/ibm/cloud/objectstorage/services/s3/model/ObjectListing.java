/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.List;

public class ObjectListing {

    private final com.amazonaws.services.s3.model.ObjectListing result;

    public ObjectListing(com.amazonaws.services.s3.model.ObjectListing result) {
        this.result = result;
    }

    public String getNextMarker() {
        return result.getNextMarker();
    }

    public List<S3ObjectSummary> getObjectSummaries() {
        // A fresh list each call, unlike the IBM SDK.
        return ListObjectsV2Result.summaries(result.getObjectSummaries());
    }
}
