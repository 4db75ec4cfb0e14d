/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): one object of a
 * listing, read from the AWS SDK's summary.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class S3ObjectSummary {

    private final com.amazonaws.services.s3.model.S3ObjectSummary summary;

    public S3ObjectSummary(com.amazonaws.services.s3.model.S3ObjectSummary summary) {
        this.summary = summary;
    }

    public String getKey() {
        return summary.getKey();
    }
}
