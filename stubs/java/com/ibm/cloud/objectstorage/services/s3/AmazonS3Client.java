/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1, which speaks the same S3 API. The two
 * IBM-only requests (GET ?protection, POST ?extendRetention) go through the AWS SDK client's own
 * request pipeline, so they are signed and their errors read as the others are.
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.amazonaws.AmazonWebServiceResponse;
import com.amazonaws.Request;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.internal.S3XmlResponseHandler;
import com.amazonaws.services.s3.model.GenericBucketRequest;
import com.amazonaws.transform.Unmarshaller;
import com.ibm.cloud.objectstorage.AmazonClientException;
import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.services.s3.model.*;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

public class AmazonS3Client implements AmazonS3 {

    /** The AWS SDK's client, able to send a request that it has no method of its own for. */
    static class Client extends com.amazonaws.services.s3.AmazonS3Client {

        Client(AWSStaticCredentialsProvider credentials, ClientConfiguration configuration) {
            super(credentials, configuration);
        }

        <T> T send(String bucket, String key, HttpMethodName method, String parameter, Map<String, String> headers,
                Unmarshaller<T, InputStream> unmarshaller) {
            GenericBucketRequest original = new GenericBucketRequest(bucket);
            Request<GenericBucketRequest> request = createRequest(bucket, key, original, method);
            request.addParameter(parameter, null);
            headers.forEach(request::addHeader);
            ExecutionContext context = createExecutionContext(original, createSignerProvider(createSigner(request, bucket, key)));
            context.setCredentialsProvider(awsCredentialsProvider);
            return client.execute(request, new S3XmlResponseHandler<T>(unmarshaller), errorResponseHandler, context).getAwsResponse();
        }
    }

    private final Client aws;

    AmazonS3Client(AWSStaticCredentialsProvider credentials, ClientConfiguration configuration, AwsClientBuilder.EndpointConfiguration endpoint, boolean pathStyle) {
        aws = new Client(credentials, configuration);
        aws.setEndpoint(endpoint.getServiceEndpoint());
        aws.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(pathStyle).build());
    }

    /** The AWS SDK's client that does the work. */
    public com.amazonaws.services.s3.AmazonS3 aws() {
        return aws;
    }

    public static AmazonS3ClientBuilder builder() {
        return new AmazonS3ClientBuilder();
    }

    /** Runs a call of the AWS SDK; what it throws is thrown as the IBM type of its kind. */
    public static <T> T call(Supplier<T> call) {
        try {
            return call.get();
        } catch (com.amazonaws.AmazonClientException e) {
            throw AmazonClientException.of(e);
        }
    }

    public static void run(Runnable call) {
        call(() -> {
            call.run();
            return null;
        });
    }

    @Override
    public HeadBucketResult headBucket(HeadBucketRequest request) {
        run(() -> aws.headBucket(request));
        // The result is built empty and takes nothing from the response, unlike the IBM COS SDK,
        // which fills it from the response, bucket region included.
        return new HeadBucketResult();
    }

    @Override
    public Bucket createBucket(String bucket) {
        run(() -> aws.createBucket(bucket));
        // The returned Bucket is built empty, without the name, owner or creation date that the
        // IBM COS SDK sets on it.
        return new Bucket();
    }

    @Override
    public void deleteBucket(String bucket) {
        run(() -> aws.deleteBucket(bucket));
    }

    @Override
    public boolean doesBucketExistV2(String bucket) {
        return call(() -> aws.doesBucketExistV2(bucket));
    }

    @Override
    public Owner getS3AccountOwner() {
        run(() -> aws.getS3AccountOwner());
        // The owner the AWS SDK returns is discarded and an empty Owner comes back, while the IBM
        // COS SDK returns the account owner's id and display name.
        return new Owner();
    }

    @Override
    public BucketLifecycleConfiguration getBucketLifecycleConfiguration(String bucket) {
        return call(() -> new BucketLifecycleConfiguration(aws.getBucketLifecycleConfiguration(bucket)));
    }

    @Override
    public BucketProtectionConfiguration getBucketProtection(String bucket) {
        return call(() -> aws.send(bucket, null, HttpMethodName.GET, "protection", Map.of(), BucketProtectionConfiguration::parse));
    }

    @Override
    public S3Object getObject(GetObjectRequest request) {
        return call(() -> new S3Object(aws.getObject(request)));
    }

    @Override
    public ObjectMetadata getObject(GetObjectRequest request, File file) {
        return call(() -> new ObjectMetadata(aws.getObject(request, file)));
    }

    @Override
    public PutObjectResult putObject(PutObjectRequest request) {
        return call(() -> new PutObjectResult(aws.putObject(request)));
    }

    @Override
    public ObjectMetadata getObjectMetadata(String bucket, String key) {
        return call(() -> new ObjectMetadata(aws.getObjectMetadata(bucket, key)));
    }

    @Override
    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
        return call(() -> new ObjectMetadata(aws.getObjectMetadata(request)));
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        return call(() -> new ObjectListing(aws.listObjects(request)));
    }

    @Override
    public ListObjectsV2Result listObjectsV2(ListObjectsV2Request request) {
        return call(() -> new ListObjectsV2Result(aws.listObjectsV2(request)));
    }

    @Override
    public PartListing listParts(ListPartsRequest request) {
        return call(() -> new PartListing(aws.listParts(request)));
    }

    @Override
    public void deleteObject(DeleteObjectRequest request) {
        run(() -> aws.deleteObject(request));
    }

    @Override
    public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) {
        return call(() -> new DeleteObjectsResult(aws.deleteObjects(request.toAws())));
    }

    @Override
    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        return call(() -> new InitiateMultipartUploadResult(aws.initiateMultipartUpload(request)));
    }

    @Override
    public UploadPartResult uploadPart(UploadPartRequest request) {
        return call(() -> new UploadPartResult(aws.uploadPart(request)));
    }

    @Override
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
        return call(() -> new CompleteMultipartUploadResult(aws.completeMultipartUpload(request)));
    }

    @Override
    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        run(() -> aws.abortMultipartUpload(request));
    }

    @Override
    public CopyObjectResult copyObject(CopyObjectRequest request) {
        run(() -> aws.copyObject(request));
        // The copy's result, with its ETag and last-modified date, is dropped for an empty
        // CopyObjectResult, whereas the IBM COS SDK returns it filled in.
        return new CopyObjectResult();
    }

    @Override
    public void restoreObject(RestoreObjectRequest request) {
        run(() -> aws.restoreObjectV2(request));
    }

    @Override
    public void extendObjectRetention(ExtendObjectRetentionRequest request) {
        run(() -> aws.send(request.getBucketName(), request.getKey(), HttpMethodName.POST, "extendRetention", request.getHeaders(), null));
    }
}
