/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage;

public class AmazonClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The same failure as the AWS SDK reports it, as the IBM type of its kind. */
    public static AmazonClientException of(com.amazonaws.AmazonClientException e) {
        Throwable cause = e.getCause() instanceof com.amazonaws.ResetException
                ? new ResetException(e.getCause().getMessage(), e.getCause().getCause()) : e.getCause();
        if (e instanceof com.amazonaws.services.s3.model.MultiObjectDeleteException) {
            return new com.ibm.cloud.objectstorage.services.s3.model.MultiObjectDeleteException((com.amazonaws.services.s3.model.MultiObjectDeleteException) e);
        } else if (e instanceof com.amazonaws.services.s3.model.AmazonS3Exception) {
            return new com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception((com.amazonaws.AmazonServiceException) e);
        } else if (e instanceof com.amazonaws.AmazonServiceException) {
            return new AmazonServiceException((com.amazonaws.AmazonServiceException) e);
        } else if (e instanceof com.amazonaws.ResetException) {
            return new ResetException(e.getMessage(), e.getCause());
        } else if (e instanceof com.amazonaws.SdkClientException) {
            return new SdkClientException(e.getMessage(), cause);
        }
        return new AmazonClientException(e.getMessage(), cause);
    }
}
