package com.syrerio.dsm.cloud.api;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.microsoft.azure.storage.blob.BlobProperties;

import org.jclouds.blobstore.domain.BlobMetadata;

/**
 * The class provides the return code for 
 * {@link Provider#auditObject(String, String, String, String)}
 * and the metadata for the object. See the javadoc comment for 
 * that method for how the return code and metadata are determined.
 */
public class AuditResult {

	private ReturnCode returnCode = ReturnCode.InternalError;

	/** The etag should be the MD5 hash of the object */
	private String eTag;

	/** The size of the object in bytes */
	private long objectSize;

	/**
	 * Construct an object with just the return code
	 * @param returnCode The return code
	 */
	public AuditResult(ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * Construct an object with the return code and an upload result.
	 * AuditResult objects built with these parameters should have both
	 * a valid return code and metadata set.
	 * @param returnCode return code to set
	 * @param objectSize size of the object to set
	 * @param result object that contains information from the the remote
	 * system about the object that was uploaded. 
	 */
	public AuditResult(ReturnCode returnCode, long objectSize,
			com.amazonaws.services.s3.transfer.model.UploadResult result) {
		this.returnCode = returnCode;
		this.eTag = result.getETag();
		this.objectSize = objectSize;

	}

    /**
     * Construct an object with the return code and blob metadata.
     * AuditResult objects built with these parameters should have both
     * a valid return code and metadata set.
     * @param returnCode return code to set
     * @param blobProperties information about the blob to store
     */
	public AuditResult(ReturnCode returnCode, BlobProperties blobProperties) {
		this.returnCode = returnCode;
		this.eTag = blobProperties.getEtag();
		this.objectSize = blobProperties.getLength();
	}

	/**
	 * Construct an object with the return code and metadata.
	 * AuditResult objects built with these parameters should have both
	 * a valid return code and metadata set.
	 * @param returnCode The return code
	 * @param objectSize The size of the object which was read
	 * @param eTag The etag of the uploaded object
	 */
	public AuditResult(ReturnCode returnCode, long objectSize, String eTag) {
		this.returnCode = returnCode;
		this.eTag = eTag;
		this.objectSize = objectSize;
	}

    /**
     * Set the object metadata if deducted from blob properties
     * @param blobProperties an object containing blob properties
     */
	public void setBlobProperties(BlobProperties blobProperties) {
		this.eTag = blobProperties.getEtag();
		this.objectSize = blobProperties.getLength();
	}
	
	/**
	 * Set the object metadata if deducted from an ObjectMetadata
	 * @param obj an object containing metadata about an object
	 */
	public void setObjectMetadata(ObjectMetadata obj) {
		this.eTag = obj.getETag();
		this.objectSize = obj.getContentLength();
	}

	/**
	 * Set the object metadata if already deducted. Note: if obtained metadata
	 * from ObjectMetadata object then makes more sense to use
	 * {@link #setObjectMetadata(ObjectMetadata)}
	 * @param eTag The etag to set
	 * @param objectSize The object size to set
	 */
	public void setObjectMetadata(String eTag, long objectSize) {
		this.eTag = eTag;
		this.objectSize = objectSize;
	}

	/**
	 * Set the object metadata if deducted from a BlobMetadata
	 * @param obj an object containing metadata about a blob
	 */
	public void setBlobMetadata(BlobMetadata obj) {
		this.eTag = obj.getETag();
		this.objectSize = obj.getSize();
	}

	/**
	 * Set the return code
	 * @param returnCode The return code to set
	 */
	public void setReturnCode(ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * Get the return code
	 * @return The return code
	 */
	public ReturnCode getReturnCode() {
		return returnCode;
	}
	
	/**
	 * Get the int value of the return code
	 * @return the integer return code value
	 */
	public int getReturnCodeInt() {
		return returnCode.getValue();
	}

	/**
	 * Get the etag
	 * 
	 * @return The etag
	 */
	public String getETag() {
		return eTag;
	}

	/**
	 * Get the object size
	 * 
	 * @return The size of the object
	 */
	public long getObjectSize() {
		return objectSize;
	}
	
	@Override
	public String toString() {
		return "rc=" + this.returnCode + "; eTag=" + this.eTag +
				"; objectSize=" + this.objectSize;
	}

	/**
	 * Returns true if the ReturnCode is Success
	 * @return true if successful
	 */
	public boolean isSuccessful() {
		return returnCode == ReturnCode.Success;
	}
}
