/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.amazonaws.util.DateUtils;
import com.ibm.cloud.objectstorage.AmazonWebServiceRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompleteMultipartUploadRequest extends com.amazonaws.services.s3.model.CompleteMultipartUploadRequest implements AmazonWebServiceRequest {

    public CompleteMultipartUploadRequest(String bucketName, String key, String uploadId, List<PartETag> partETags) {
        super(bucketName, key, uploadId, new ArrayList<com.amazonaws.services.s3.model.PartETag>(partETags));
    }

    /** IBM COS's retention of the object, sent in its Retention-Expiration-Date header. */
    public void setRetentionExpirationDate(Date date) {
        putCustomRequestHeader("Retention-Expiration-Date", DateUtils.formatRFC822Date(date));
    }
}
