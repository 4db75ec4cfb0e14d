/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): one page of a
 * bucket listing, handed on to the AWS SDK's listing of the same S3 request.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class ListObjectsV2Result {

    private final com.amazonaws.services.s3.model.ListObjectsV2Result result;

    public ListObjectsV2Result(com.amazonaws.services.s3.model.ListObjectsV2Result result) {
        this.result = result;
    }

    public boolean isTruncated() {
        return result.isTruncated();
    }

    public String getNextContinuationToken() {
        return result.getNextContinuationToken();
    }

    public String getDelimiter() {
        return result.getDelimiter();
    }

    public List<String> getCommonPrefixes() {
        return result.getCommonPrefixes();
    }

    /**
     * Builds a fresh list each call; the IBM SDK returns one stored list.
     */
    public List<S3ObjectSummary> getObjectSummaries() {
        return summaries(result.getObjectSummaries());
    }

    static List<S3ObjectSummary> summaries(List<com.amazonaws.services.s3.model.S3ObjectSummary> from) {
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>();
        for (com.amazonaws.services.s3.model.S3ObjectSummary summary : from) {
            summaries.add(new S3ObjectSummary(summary));
        }
        return summaries;
    }
}
