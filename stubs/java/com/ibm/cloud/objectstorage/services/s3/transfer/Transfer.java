/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

/** An upload or download of the AWS SDK's transfer manager. */
public abstract class Transfer {

    public enum TransferState {
        Waiting, InProgress, Completed, Canceled, Failed
    }

    private final com.amazonaws.services.s3.transfer.Transfer transfer;

    Transfer(com.amazonaws.services.s3.transfer.Transfer transfer) {
        this.transfer = transfer;
    }

    public boolean isDone() {
        return transfer.isDone();
    }

    public String getDescription() {
        return transfer.getDescription();
    }

    public TransferProgress getProgress() {
        return new TransferProgress(transfer.getProgress());
    }

    public TransferState getState() {
        return TransferState.valueOf(transfer.getState().name());
    }
}
