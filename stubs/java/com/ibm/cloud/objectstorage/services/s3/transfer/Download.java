/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import java.io.IOException;

public class Download extends Transfer {

    private final com.amazonaws.services.s3.transfer.Download download;

    Download(com.amazonaws.services.s3.transfer.Download download) {
        super(download);
        this.download = download;
    }

    public void abort() throws IOException {
        download.abort();
    }
}
