/*
 * Holds the outcome of one cloud upload: a return code, the object's key, bucket and eTag, the
 * byte count, error text, and optional object-lock details. Each constructor fills a different
 * subset of fields from an Amazon S3 result, an IBM Cloud Object Storage result, Azure blob
 * properties or plain values, and leaves the rest null or 0. Lock details are added afterwards
 * with setLockInformation and stored as a UTC LocalDateTime, which getLockExpireDateValues splits
 * into integers.
 */
package com.syrerio.dsm.cloud.api;

import com.microsoft.azure.storage.blob.BlobProperties;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Used to pass data back from a cloud PUT operation.
 */
public class UploadResult
{
    /**
     * Every constructor overwrites this starting value with its own returnCode argument.
     */
    private ReturnCode returnCode = ReturnCode.InternalError;
    private String objectKey;
    private String eTag;
    private String bucketName;
    private String uploadId;
    private String errorString;
    private long bytesUploaded;
    private String versionID;
    private LocalDateTime lockExpireDate;
    /**
     * One array is reused, so each call to getLockExpireDateValues overwrites and returns this
     * same instance to every caller.
     */
    private int[] lockExpireDateValues = new int[7];
    private String lockMode;
    private String lockLeagalHoldStatus;

    /**
     * Construct UploadResult based on just the returnCode.
     */
    public UploadResult(ReturnCode returnCode)
    {
        this.returnCode = returnCode;
    }

    /**
     * Construct UploadResult based on the AmazonS3 SDK UploadResult.
     */
    public UploadResult(ReturnCode returnCode, long bytesUploaded, com.amazonaws.services.s3.transfer.model.UploadResult result)
    {
        // Only the key, eTag and bucket are read from the SDK result; uploadId, error text and
        // lock fields stay null.
        this.returnCode = returnCode;
        this.objectKey = result.getKey();
        this.eTag = result.getETag();
        this.bucketName = result.getBucketName();
        this.bytesUploaded = bytesUploaded;
    }

    /**
     * Construct UploadResult based on the IBM Cloud Object Storage SDK UploadResult.
     */
    public UploadResult(ReturnCode returnCode, long bytesUploaded, com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult result)
    {
        this.returnCode = returnCode;
        this.objectKey = result.getKey();
        this.eTag = result.getETag();
        this.bucketName = result.getBucketName();
        this.bytesUploaded = bytesUploaded;
    }

    /**
     * Construct UploadResult based on the AzureClient UploadResult.
     */
    public UploadResult(ReturnCode returnCode, String key, String azureContainer, long bytesUploaded, BlobProperties blobProperties)
    {
        // The container name goes into the bucket field, so getBucketAndKey yields
        // "container/key".
        this.returnCode = returnCode;
        this.objectKey = key;
        this.eTag = blobProperties.getEtag();
        this.bucketName = azureContainer;
        this.bytesUploaded = bytesUploaded;
    }

    /**
     * Construct UploadResult based on the AzureClient UploadResult with an explicitly given eTag.
     */
    public UploadResult(ReturnCode returnCode, String key, String bucket, long bytesUploaded, BlobProperties blobProperties, String eTag)
    {
        // The blobProperties argument is not read here; the eTag comes from the explicit
        // parameter.
        this.returnCode = returnCode;
        this.objectKey = key;
        this.eTag = eTag;
        this.bucketName = bucket;
        this.bytesUploaded = bytesUploaded;
    }

    

    /**
     * Construct UploadResult from explicitly given values.
     */
    public UploadResult(ReturnCode returnCode, String objectKey, long bytesUploaded, String eTag, String bucketName)
    {
        this.returnCode = returnCode;
        this.objectKey = objectKey;
        this.eTag = eTag;
        this.bucketName = bucketName;
        this.bytesUploaded = bytesUploaded;
    }

    public UploadResult(ReturnCode returnCode, String objectKey, String bucketName, String uploadId)
    {
        // eTag stays null and bytesUploaded stays 0 with this constructor.
        this.returnCode = returnCode;
        this.objectKey = objectKey;
        this.bucketName = bucketName;
        this.uploadId = uploadId;
    }
    
    public void setReturnCode(ReturnCode returnCode)
    {
    	this.returnCode = returnCode;
    }
    
    
    public void setLockInformation(String versionID, Date lockExpireDate, String lockMode ,String lockLeagalHoldStatus)
    {
    	this.versionID = versionID;
    	// A null date leaves any earlier expiry in place, while the other three fields are
    	// overwritten even with null.
    	if (lockExpireDate != null)
    		this.lockExpireDate = LocalDateTime.ofInstant(lockExpireDate.toInstant(), ZoneId.of("UTC"));
    	this.lockMode = lockMode;
    	this.lockLeagalHoldStatus = lockLeagalHoldStatus;
    }
    
    public void setErrorString(String errorString)
    {
    	// A null argument is replaced by fixed text, so the error string is non-null after any
    	// call.
    	if (errorString != null)
    		this.errorString = errorString;
    	else
    		this.errorString="Invalid argument";			
    }
    
    /**
     * @param t a Throwable
     */
    public void setErrorStringFromThrowable(Throwable t)
    {
    	// t must be non-null; only a missing message falls back to the fixed text.
    	if (t.getMessage() != null)
    		this.errorString = t.getMessage();
    	else
    		this.errorString = "Invalid upload result.";
    }
    
    public String getVersionId() {
    	return versionID;
    }
    
    public LocalDateTime getLockExpireDate() {
    	return lockExpireDate;
    }
    
    /**
     * The values are year, month (1 to 12), day, hour, minute, second and nanosecond, in that
     * order; the method returns null when no expiry has been set.
     */
    public int[] getLockExpireDateValues() {
    	LocalDateTime  expTime = getLockExpireDate();
    	if (expTime != null) {
    		lockExpireDateValues[0]=expTime.getYear();
    		lockExpireDateValues[1]=expTime.getMonthValue();
    		lockExpireDateValues[2]=expTime.getDayOfMonth();
    		lockExpireDateValues[3]=expTime.getHour();
    		lockExpireDateValues[4]=expTime.getMinute();
    		lockExpireDateValues[5]=expTime.getSecond();
    		lockExpireDateValues[6]=expTime.getNano();
    		return lockExpireDateValues;
    	} else
    	return null;
    }
    
    public String getLockMode() {
    	return lockMode;
    }

    public String getLockLegalHoldStatus() {
    	return lockLeagalHoldStatus;
    }

    public int getReturnCode()
    {
        // Returns the enum's numeric value; use getReturnCodeEnum to get the enum itself.
        return returnCode.getValue();
    }

    public ReturnCode getReturnCodeEnum()
    {
        return returnCode;
    }

    public String getETag()
    {
        return this.eTag;
    }

    public String getObjectKey()
    {
        return objectKey;
    }

    public String getBucketAndKey()
    {
        // Null parts print as "null", e.g. bucket null and key "a" give "null/a".
        return bucketName + "/" + objectKey;
    }

    public String getUploadId()
    {
        return uploadId;
    }

    public long getBytesUploaded()
    {
        return bytesUploaded;
    }

    /**
     * @return the error text, or null if none was set.
     */
    public String getErrorString()
    {
        return this.errorString;
    }

    @Override
    public String toString()
    {
        // Bucket, byte count and error text are not included.
        return "rc=" + returnCode + "; eTag=" + eTag + "; key=" + objectKey;
    }

    /**
     * Is the upload successful?
     * @return true whether upload has been successful
     */
    public boolean isSuccessful()
    {
        // Identity comparison is enough because ReturnCode constants are enum singletons.
        return returnCode == ReturnCode.Success;
    }
}
