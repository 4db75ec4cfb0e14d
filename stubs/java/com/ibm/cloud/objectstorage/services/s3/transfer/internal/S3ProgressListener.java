/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer.internal;

import com.ibm.cloud.objectstorage.event.ProgressEvent;
import com.ibm.cloud.objectstorage.services.s3.transfer.PersistableTransfer;

public interface S3ProgressListener {

    void progressChanged(ProgressEvent event);

    void onPersistableTransfer(PersistableTransfer transfer);
}
