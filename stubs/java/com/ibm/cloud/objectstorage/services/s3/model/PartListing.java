/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class PartListing {

    private final com.amazonaws.services.s3.model.PartListing result;

    public PartListing(com.amazonaws.services.s3.model.PartListing result) {
        this.result = result;
    }

    /**
     * A fresh list each call, unlike the IBM SDK.
     */
    public List<PartSummary> getParts() {
        List<PartSummary> parts = new ArrayList<PartSummary>();
        for (com.amazonaws.services.s3.model.PartSummary part : result.getParts()) {
            parts.add(new PartSummary(part));
        }
        return parts;
    }
}
