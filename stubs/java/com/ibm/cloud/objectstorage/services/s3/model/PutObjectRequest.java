/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.amazonaws.util.DateUtils;
import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

import java.util.Date;

public class PutObjectRequest extends com.amazonaws.services.s3.model.PutObjectRequest implements AmazonWebServiceRequest {

    public PutObjectRequest(String bucketName, String key, java.io.InputStream input, ObjectMetadata metadata) {
        super(bucketName, key, input, metadata);
    }

    public PutObjectRequest(String bucketName, String key, java.io.File file) {
        super(bucketName, key, file);
    }

    @Override
    public PutObjectRequest withStorageClass(String value) {
        super.withStorageClass(value);
        return this;
    }

    /** IBM COS's retention of the object, sent in its Retention-Expiration-Date header. */
    public void setRetentionExpirationDate(Date date) {
        putCustomRequestHeader("Retention-Expiration-Date", DateUtils.formatRFC822Date(date));
    }

    /** IBM COS's retention period of the object in seconds, sent in its Retention-Period header. */
    public void setRetentionPeriod(long seconds) {
        putCustomRequestHeader("Retention-Period", Long.toString(seconds));
    }
}
