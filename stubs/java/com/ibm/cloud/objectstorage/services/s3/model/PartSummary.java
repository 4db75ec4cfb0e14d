/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class PartSummary {

    private final com.amazonaws.services.s3.model.PartSummary summary;

    PartSummary(com.amazonaws.services.s3.model.PartSummary summary) {
        this.summary = summary;
    }

    public int getPartNumber() {
        return summary.getPartNumber();
    }

    public String getETag() {
        return summary.getETag();
    }
}
