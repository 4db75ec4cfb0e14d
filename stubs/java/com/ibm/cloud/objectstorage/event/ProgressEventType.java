/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.event;

import java.util.EnumMap;
import java.util.Map;

/** The AWS SDK's progress event types, one object each, so that they compare with ==. */
public final class ProgressEventType {

    private static final Map<com.amazonaws.event.ProgressEventType, ProgressEventType> TYPES = new EnumMap<>(com.amazonaws.event.ProgressEventType.class);

    public static final ProgressEventType TRANSFER_PART_COMPLETED_EVENT = of(com.amazonaws.event.ProgressEventType.TRANSFER_PART_COMPLETED_EVENT);

    private final com.amazonaws.event.ProgressEventType type;

    private ProgressEventType(com.amazonaws.event.ProgressEventType type) {
        this.type = type;
    }

    static synchronized ProgressEventType of(com.amazonaws.event.ProgressEventType type) {
        return TYPES.computeIfAbsent(type, ProgressEventType::new);
    }

    public boolean isTransferEvent() {
        return type.isTransferEvent();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
