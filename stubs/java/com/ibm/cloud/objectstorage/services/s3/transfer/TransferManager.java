/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.ibm.cloud.objectstorage.event.ProgressEvent;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.transfer.internal.S3ProgressListener;

import java.io.File;
import java.util.Date;

public class TransferManager {

    private final com.amazonaws.services.s3.transfer.TransferManager manager;

    TransferManager(com.amazonaws.services.s3.transfer.TransferManager manager) {
        this.manager = manager;
    }

    /** The listener as the AWS SDK calls it. */
    private static com.amazonaws.services.s3.transfer.internal.S3ProgressListener listen(S3ProgressListener listener) {
        return new com.amazonaws.services.s3.transfer.internal.S3ProgressListener() {
            @Override
            public void progressChanged(com.amazonaws.event.ProgressEvent event) {
                listener.progressChanged(new ProgressEvent(event));
            }

            // Only progressChanged reaches the given listener; onPersistableTransfer is dropped
            // here, whereas the SDK passes it on to the caller's listener.
            @Override
            public void onPersistableTransfer(com.amazonaws.services.s3.transfer.PersistableTransfer transfer) {
            }
        };
    }

    public Upload upload(PutObjectRequest request, S3ProgressListener listener) {
        return new Upload(manager.upload(request, listen(listener)));
    }

    public Download download(GetObjectRequest request, File file, S3ProgressListener listener) {
        return new Download(manager.download(request, file, listen(listener)));
    }

    public void abortMultipartUploads(String bucketName, Date date) {
        com.ibm.cloud.objectstorage.services.s3.AmazonS3Client.run(() -> manager.abortMultipartUploads(bucketName, date));
    }

    public TransferManagerConfiguration getConfiguration() {
        return manager.getConfiguration();
    }

    public void shutdownNow() {
        manager.shutdownNow();
    }
}
