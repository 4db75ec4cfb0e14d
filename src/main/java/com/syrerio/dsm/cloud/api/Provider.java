package com.syrerio.dsm.cloud.api;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

/**
 * This is the API used to interface with Cloud providers for Spectrum Protect.
 * 
 * None of the methods to be implemented here throw checked exceptions;
 * results are reported through the returned ReturnCode or result object.
 */
public interface Provider {
	
	/**
	 * Unique identifier for the user
	 */
	public String getIdentifier();
	
	/**
	 * Validate the credentials provided.
	 * Validation is to evaluate correct credentials to the respective cloud provider.
	 * 
	 * @param username The username from the "setup cloud" command
	 * @param password The password from the "setup cloud" command
	 * @return whether the credentials can be used to connect to the cloud provider
	 */
	public ValidateResult verifyCredentials(String username, String password, String bucketName, ValidateCloudAction action);
	
	/**
	 * Creates a connection to be used in further calls.
	 * 
	 * @param username The username from the "setup cloud" command
	 * @param password The password from the "setup cloud" command
	 * @return Return codes from cloud connection attempt
	 */
	public ReturnCode connect(String username, String password);
	
	/**
	 * Closes the current connection
	 */
	public ReturnCode close();
                                             
	public ReturnCode createContainer(String containerName, boolean autoCreateBucket);

	public ReturnCode deleteContainer(String containerName);

	public int getDefaultRetention(String containerName);
	
	/**
	 * This is used to write a single stream of data to Cloud.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param header
	 * @param buffer
	 * @param storageClass
	 * @param lockDuration
	 * @param chronoUnit
	 * @return If the write is successful, the ETAG should also be set in the UploadResult.
	 */
	public UploadResult writeObject(String containerName, String objectName, ByteBuffer header, ByteBuffer buffer, int storageClass, int lockDuration, ChronoUnit chronoUnit);
	
	/**
	 * Reads part of an object from cloud into a ByteBuffer.
	 * The ByteBuffer must be large enough to store the requested data.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param destination
	 */
	public ReturnCode readObject(String containerName, String objectName, ByteBuffer destination, long offset, long length, String versionID);
	
	/**
	 * Auditing is typically used to ensure data integrity
	 * 
	 * @param containerName
	 * @param objectName
	 * @return An AuditResult.  If the audit is successful, the ETAG should also be set in the result.
	 */
	public AuditResult auditObject(String containerName, String objectName, String eTag, String versionID);
	
	
	/**
	 * This returns the stats of the API implementation in CloudStats
	 * 
	 * @return CloudStats
	 */
	public CloudStats getStats();
	
	public String[] sortedListOfObjects(String containerName, String initialMarker);
	
	/**
	 * Lists objects in bucketName starting with prefix.
	 * 
	 * If marker is null, this command should start at the beginning of the list of objects, 
	 * otherwise, the command should start with the next object after marker
	 * 
	 * @return At most maxKeys objects, sorted based on byte characters, lexicographically, based on the prefix bucketName/prefix
	 */
	public ListingResult listObjects(String bucketName, String prefix, String delimiter, String startAfter, String marker, int maxKeys);


	public String getReadCacheKey();

	/**
	 * Uploads length bytes of filename to objectName in containerName.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param filename
	 * @param length
	 * @param ctlAddress the server's address for the upload, asked whether the upload is canceled
	 * @return If the write is successful, the ETAG should also be set in the UploadResult.
	 */
	public UploadResult uploadFile(String containerName, String objectName, String filename, long length, long ctlAddress, int storageClass, int lockDurationInDays);
	
	public ReturnCode downloadFile(String containerName, String objectName, String filename, boolean multi);
	
	public UploadResult writeBuffer(String containerName, String objectName, ByteBuffer data, int storageClass, int lockDurationInDays);
	
	/**
	 * Here and in writeBuffer the lock duration is given in days, while writeObject takes an
	 * amount plus a ChronoUnit.
	 */
	public UploadResult initiateMultipartObject(String containerName, String objectName, int storageClass, int lockDurationInDays);
	/**
	 * uploadID ties each part to the multipart upload for the same container and object.
	 */
	public UploadResult writeObjectPart(String containerName, String objectName, String uploadID, ByteBuffer data, int partNum);
	/**
	 * Takes the same uploadID as writeObjectPart. Unlike writeObject, lockDuration comes with no
	 * ChronoUnit here.
	 */
	public UploadResult completeMultipartObject(String containerName, String objectName, String uploadID, ArrayList<String> partTags, int storageClass, int lockDuration);
	/**
	 * Takes the same uploadID as writeObjectPart and completeMultipartObject.
	 */
	public ReturnCode abortMultipartObject(String containerName, String objectName, String uploadID);
	
	/**
	 * Moves an object to the given storage class.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param objectStorageClass
	 */
	public ReturnCode updateStorageClass(String containerName, String objectName, int objectStorageClass);
	
	/**
	 * Extends the retention of a single object
	 * @param bucketWithFullKey
	 * @param versionId
	 * @param lockDurationInDays
	 */
	public UploadResult extendObjectLock(String bucketWithFullKey, String versionId, int lockDurationInDays);
	
		
	/**
	 * Get object metadata (such as is it restoring from archive, expiration date, etc.) 
	 * @param containerName
	 * @param objectName
	 * @return  MetadataResult
	 */
	public MetadataResult getObjectMetadata(String containerName, String objectName);
	
	/**
	 * Restore an object from cold storage.
	 * @param containerName
	 * @param objectName
	 * @param days  how long to keep the object hot
	 * @param tier  Standard,  Bulk, Expedited, etc.
	 */
	public ReturnCode restoreObject(String containerName, String objectName, int days, int tier);
	
	/**
	 * Each Provider implementation should specify their supported vendor Cloud Type
	 */
	public CloudVendor getVendorType();
	/**
	 * See readObject(String containerName, String objectName, ByteBuffer destination, long offset, long length, String versionID)
	 * For more detail
	 */
	public ReturnCode readObject(String containerName, String objectName, ByteBuffer destination, long offset, long length, boolean updateCntrInfo, String versionID);

	
	/**
	 * Delete multiple objects
	 * 
	 * @param containerName container that everything belongs to
	 * @param objectNames  array of object names 
	 * @param versionIDs array of version IDs
	 * @return Success if deletion status is completed successfully, or 
	 *         InternalError if there was an error
	 */
	ReturnCode deleteObjects(String containername, String objectNames[], String versionIDs[]);


	/**
	 * Acts similarly to {@link #deleteObjects(String, String[], String[])}
	 * 
	 * @param containername
	 * @param objectNames
	 * @param versionIDs
	 */
	public ReturnCode deleteLargeObjects(String containername, String objectNames[], String versionIDs[]);

	/**
	 * Acts similarly to {@link #deleteObjects(String, String[], String[])}, deleting only objects older than minAgeInDays.
	 * @param containerName
	 * @param objectNames
	 * @param versionIDs
	 * @param minAgeInDays
	 */
	ReturnCode deleteObjects(String containerName, String objectNames[], String versionIDs[], int minAgeInDays);

}
