/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.List;

public class DeleteObjectsResult {

    private final com.amazonaws.services.s3.model.DeleteObjectsResult result;

    public DeleteObjectsResult(com.amazonaws.services.s3.model.DeleteObjectsResult result) {
        this.result = result;
    }

    /**
     * Holds AWS SDK entries, not the IBM SDK's own DeletedObject type.
     */
    public List<?> getDeletedObjects() {
        return result.getDeletedObjects();
    }
}
