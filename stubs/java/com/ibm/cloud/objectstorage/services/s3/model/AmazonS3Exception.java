/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.ibm.cloud.objectstorage.AmazonServiceException;

public class AmazonS3Exception extends AmazonServiceException {

    private static final long serialVersionUID = 1L;

    public AmazonS3Exception(com.amazonaws.AmazonServiceException e) {
        super(e);
    }
}
