/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsRequest {

    private final String bucketName;
    private final List<KeyVersion> keys = new ArrayList<KeyVersion>();

    public DeleteObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public DeleteObjectsRequest withKeys(List<KeyVersion> keys) {
        this.keys.addAll(keys);
        return this;
    }

    /** The same request for the AWS SDK. */
    public com.amazonaws.services.s3.model.DeleteObjectsRequest toAws() {
        return new com.amazonaws.services.s3.model.DeleteObjectsRequest(bucketName).withKeys(new ArrayList<com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion>(keys));
    }

    public static class KeyVersion extends com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion {

        public KeyVersion(String key) {
            super(key);
        }

        public KeyVersion(String key, String version) {
            super(key, version);
        }
    }
}
