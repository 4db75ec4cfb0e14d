/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.transfer;

import com.ibm.cloud.objectstorage.client.builder.ExecutorFactory;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;

public class TransferManagerBuilder {

    private final com.amazonaws.services.s3.transfer.TransferManagerBuilder builder = com.amazonaws.services.s3.transfer.TransferManagerBuilder.standard();

    public static TransferManagerBuilder standard() {
        return new TransferManagerBuilder();
    }

    public TransferManagerBuilder withS3Client(AmazonS3 client) {
        // Non-AmazonS3Client clients fail the cast; the IBM SDK takes any AmazonS3.
        builder.withS3Client(((com.ibm.cloud.objectstorage.services.s3.AmazonS3Client) client).aws());
        return this;
    }

    public TransferManagerBuilder withExecutorFactory(ExecutorFactory factory) {
        builder.withExecutorFactory(factory);
        return this;
    }

    public TransferManagerBuilder withMinimumUploadPartSize(long size) {
        builder.withMinimumUploadPartSize(size);
        return this;
    }

    public TransferManager build() {
        return new TransferManager(builder.build());
    }
}
