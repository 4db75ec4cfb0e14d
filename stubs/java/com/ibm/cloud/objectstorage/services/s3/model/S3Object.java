/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

public class S3Object {

    private final com.amazonaws.services.s3.model.S3Object result;

    public S3Object(com.amazonaws.services.s3.model.S3Object result) {
        this.result = result;
    }

    public void close() throws java.io.IOException {
        result.close();
    }

    /**
     * A new copy each call; the IBM SDK keeps one.
     */
    public ObjectMetadata getObjectMetadata() {
        return new ObjectMetadata(result.getObjectMetadata());
    }

    public com.amazonaws.services.s3.model.S3ObjectInputStream getObjectContent() {
        return result.getObjectContent();
    }
}
