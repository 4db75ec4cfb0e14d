/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

public class TransferProgress {

    private final com.amazonaws.services.s3.transfer.TransferProgress progress;

    TransferProgress(com.amazonaws.services.s3.transfer.TransferProgress progress) {
        this.progress = progress;
    }

    public long getBytesTransferred() {
        return progress.getBytesTransferred();
    }

    public long getTotalBytesToTransfer() {
        return progress.getTotalBytesToTransfer();
    }
}
