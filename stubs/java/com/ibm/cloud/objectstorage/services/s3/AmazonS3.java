/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.ibm.cloud.objectstorage.services.s3.model.*;

import java.io.File;

/**
 * Only these calls are declared, whereas the IBM COS SDK interface has many more, such as
 * listBuckets and further putObject overloads.
 */
public interface AmazonS3 {

    HeadBucketResult headBucket(HeadBucketRequest request);

    Bucket createBucket(String bucket);

    void deleteBucket(String bucket);

    boolean doesBucketExistV2(String bucket);

    Owner getS3AccountOwner();

    BucketLifecycleConfiguration getBucketLifecycleConfiguration(String bucket);

    BucketProtectionConfiguration getBucketProtection(String bucket);

    S3Object getObject(GetObjectRequest request);

    ObjectMetadata getObject(GetObjectRequest request, File file);

    PutObjectResult putObject(PutObjectRequest request);

    ObjectMetadata getObjectMetadata(String bucket, String key);

    ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request);

    ObjectListing listObjects(ListObjectsRequest request);

    ListObjectsV2Result listObjectsV2(ListObjectsV2Request request);

    PartListing listParts(ListPartsRequest request);

    void deleteObject(DeleteObjectRequest request);

    DeleteObjectsResult deleteObjects(DeleteObjectsRequest request);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    UploadPartResult uploadPart(UploadPartRequest request);

    CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request);

    void abortMultipartUpload(AbortMultipartUploadRequest request);

    CopyObjectResult copyObject(CopyObjectRequest request);

    void restoreObject(RestoreObjectRequest request);

    void extendObjectRetention(ExtendObjectRetentionRequest request);
}
