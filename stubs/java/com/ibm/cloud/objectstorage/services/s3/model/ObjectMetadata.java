/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.Date;

public class ObjectMetadata extends com.amazonaws.services.s3.model.ObjectMetadata {

    public ObjectMetadata() {
    }

    /** The metadata the AWS SDK read from a response. */
    public ObjectMetadata(com.amazonaws.services.s3.model.ObjectMetadata from) {
        from.getRawMetadata().forEach(this::setHeader);
        setUserMetadata(from.getUserMetadata());
        // Unset restore state reads false here, null in the IBM SDK.
        setOngoingRestore(Boolean.TRUE.equals(from.getOngoingRestore()));
        setRestoreExpirationTime(from.getRestoreExpirationTime());
    }

    /** IBM COS's retention date of the object, from its Retention-Expiration-Date header. */
    public Date getRetentionExpirationDate() {
        Object date = getRawMetadataValue("Retention-Expiration-Date");
        return date == null ? null : com.amazonaws.util.DateUtils.parseRFC822Date(date.toString());
    }
}
