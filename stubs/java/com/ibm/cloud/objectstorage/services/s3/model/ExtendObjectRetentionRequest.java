/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import com.amazonaws.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** IBM COS's request to extend the retention of an object: POST ?extendRetention with its headers. */
public class ExtendObjectRetentionRequest {

    private final String bucketName;
    private final String key;
    private final Map<String, String> headers = new HashMap<String, String>();

    public ExtendObjectRetentionRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public ExtendObjectRetentionRequest withNewRetentionExpirationDate(Date date) {
        headers.put("New-Retention-Expiration-Date", DateUtils.formatRFC822Date(date));
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
