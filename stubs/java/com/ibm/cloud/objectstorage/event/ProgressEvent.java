/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.event;

public class ProgressEvent {

    private final com.amazonaws.event.ProgressEvent event;

    public ProgressEvent(com.amazonaws.event.ProgressEvent event) {
        this.event = event;
    }

    public ProgressEventType getEventType() {
        return ProgressEventType.of(event.getEventType());
    }
}
