/*
 * Holds the metadata of one stored object: return code, whether it can be downloaded, restore
 * state, expiry, storage class, ETag and size. Callers either use the setters one by one or fill
 * everything at once from an Azure BlobProperties or a Google Blob, and both of those mark the
 * result downloadable and successful. The storage class must be set before either storage class
 * getter is read. getExpirationTimeDates breaks the expiry into plain integers.
 */
package com.syrerio.dsm.cloud.api;

import com.google.cloud.storage.Blob;
import com.ibm.sp.restservices.connections.resources.StorageClass;
import com.microsoft.azure.storage.blob.BlobProperties;

import java.time.LocalDateTime;

/**
 * MetadataResult contains the return values for the Object Metadata call
 */
public class MetadataResult {

	private ReturnCode returnCode;
	private boolean downloadable;
	private LocalDateTime expirationTime;
	/**
	 * Order is year, month 1 to 12, day of month, hour, minute, second, nanoseconds.
	 */
	private int[] expirationTimeDates = new int[7];  //filled in only when getExpirationTimeDates() is called
	private StorageClass storageClass;
	private String eTag;
	private long objectSize;
	private boolean restoreRequested;  //indicates a restore was issued regardless of whether it is complete or not
	private boolean ongoingRequest;   //indicates a restore is being performed
	
	public MetadataResult(ReturnCode returnCode) { 
		this.returnCode = returnCode; 
		this.downloadable = false;  //call this out as explicit default            
	}
	
	public ReturnCode getReturnCode()            { return returnCode; }
	public int getReturnCodeInt()                { return returnCode.getValue(); }
	public void setObjectSize(long size)         { objectSize = size; }
	public long getObjectSize()                  { return objectSize; }
	public void setReturnCode(ReturnCode returnCode) { this.returnCode = returnCode; }
	
	public boolean isOngoingRequest()            { return ongoingRequest; }
	public void setOngoingRequest(boolean ongoingRequest) { this.ongoingRequest = ongoingRequest; }
	public boolean isRestoreRequested()          { return restoreRequested; }
    public void setRestoreRequested(boolean restoreRequested) { this.restoreRequested = restoreRequested; }
	
	public boolean isDownloadable()              { return downloadable; }
	public void setDownloadable(boolean downloadable) { this.downloadable = downloadable; }
	
	public LocalDateTime getExpirationTime()     { return expirationTime; }
	
	/**
	 * Refills and returns the same array each time, so an array from an earlier call changes on
	 * the next call; returns null when no expiry is set.
	 */
	public int[] getExpirationTimeDates() {
		LocalDateTime expTime = getExpirationTime();
		if (expTime != null) {
		    expirationTimeDates[0] = expTime.getYear();
		    expirationTimeDates[1] = expTime.getMonthValue();
		    expirationTimeDates[2] = expTime.getDayOfMonth();
		    expirationTimeDates[3] = expTime.getHour();
		    expirationTimeDates[4] = expTime.getMinute();
		    expirationTimeDates[5] = expTime.getSecond();
		    expirationTimeDates[6] = expTime.getNano();
		    return expirationTimeDates;
		}
		else return null;
	}
	public void setExpirationTime(LocalDateTime expTime) { expirationTime = expTime; }
	
	/**
	 * Both getters throw NullPointerException while storageClass is null.
	 */
	public String getStorageClassString()        { return storageClass.name(); }
	/**
	 * The ordinal depends on the declaration order in StorageClass, so reordering that enum
	 * changes the number callers get.
	 */
	public int    getStorageClass()              { return storageClass.ordinal(); }
	public void   setStorageClass(StorageClass sClass) { storageClass = sClass; }
	
	public String getETag()                      { return eTag; }
	public void   setETag(String etag)           { eTag = etag; }
	
	@Override
	public String toString() {
		// Only the code and the downloadable flag are shown; the other fields are left out.
		return "rc="+returnCode+"; downloadable="+downloadable;
	}
	
	
	/**
	 * Azure has no mapped tier here, so the class is always DEFAULT and the size is the blob
	 * length.
	 */
	public void setAzureObjectMetadataFromBlobProperties(BlobProperties azureBlobProperties) {
		setDownloadable(true);  //if you can get it's metadata, then it's downloadable
		setOngoingRequest(false);
		setRestoreRequested(false);
		// Uses "NOT SET" in place of a null ETag, so getETag returns non-null after this call.
		setETag(azureBlobProperties.getEtag() != null ? azureBlobProperties.getEtag() : "NOT SET");
		setObjectSize(azureBlobProperties.getLength());
		setStorageClass(StorageClass.DEFAULT);
		setReturnCode(ReturnCode.Success);
	}
	

	public void setGoogleObjectMetadataFromBlob(Blob googleBlob) {
		setDownloadable(true);  //if you can get this metadata, then it's downloadable
		setOngoingRequest(false);
		setRestoreRequested(false);
		// The field called ETag receives the blob's CRC32C checksum, or "NOT SET" when there is
		// none.
		setETag(googleBlob.getCrc32c() != null ? googleBlob.getCrc32c() : "NOT SET");
		setObjectSize(googleBlob.getSize());
		com.google.cloud.storage.StorageClass googleClass = googleBlob.getStorageClass();
		// ARCHIVE, COLDLINE and NEARLINE map to their own classes; any other Google class, or
		// null, becomes DEFAULT.
		if (googleClass == com.google.cloud.storage.StorageClass.ARCHIVE)
			setStorageClass(StorageClass.ARCHIVE);
		else if (googleClass == com.google.cloud.storage.StorageClass.COLDLINE)
			setStorageClass(StorageClass.GOOGLECOLDLINE);
		else if (googleClass == com.google.cloud.storage.StorageClass.NEARLINE)
			setStorageClass(StorageClass.GOOGLENEARLINE);			
		else
			setStorageClass(StorageClass.DEFAULT);
		setReturnCode(ReturnCode.Success);
	}
	
}
