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
	public ValidateResult verifyCredentials(String username, String password, String bluemixMode, ValidateCloudAction action);
	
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
                                             
	public ReturnCode createContainer(String containername, boolean enableObjectLock);

	public ReturnCode deleteContainer(String containerName);

	public int getDefaultRetention(String containerName);
	
	/**
	 * This is used to write a single stream of data to Cloud.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param siteHeaders
	 * @param objectHeaders
	 * @param retentionValue
	 * @param storageClass
	 * @param retentionUnit
	 * @return If the write is successful, the ETAG should also be set in the UploadResult.
	 */
	public UploadResult writeObject(String containerName, String objectName, ByteBuffer siteHeaders, ByteBuffer objectHeaders, int retentionValue, int storageClass, ChronoUnit retentionUnit);
	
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
	public AuditResult auditObject(String containerName, String objectName, String target, String agFileETag);
	
	
	/**
	 * This returns the stats of the API implementation in CloudStats
	 * 
	 * @return CloudStats
	 */
	public CloudStats getStats();
	
	public String[] sortedListOfObjects(String containerName, String objectName);
	
	/**
	 * Lists objects in containerName starting with objectName.
	 * 
	 * If nextmarker is null, this command should start at the beginning of the list of objects, 
	 * otherwise, the command should start with the next object after nextmarker
	 * 
	 * @return At most maxResults objects, sorted based on byte characters, lexicographically, based on the prefix containerName/objectName
	 */
	public ListingResult listObjects(String containerName, String objectName, String nextmarker, String delim, String start, int maxResults);


	public String getReadCacheKey();

	/**
	 * Uploads length bytes of filename, starting at offset, to objectName in containerName.
	 * 
	 * @param containerName
	 * @param objectName
	 * @param filename
	 * @param offset
	 * @param length
	 * @return If the write is successful, the ETAG should also be set in the UploadResult.
	 */
	public UploadResult uploadFile(String containerName, String objectName, String filename, long offset, long length, int retentionValue, int storageClass);
	
	public ReturnCode downloadFile(String containerName, String objectName, String filename, boolean overwrite);
	
	public UploadResult writeBuffer(String containerName, String objectName, ByteBuffer data, int retentionValue, int storageClass);
	
	public UploadResult initiateMultipartObject(String containerName, String objectName, int retentionValue, int storageClass);
	public UploadResult writeObjectPart(String containerName, String objectName, String uploadID, ByteBuffer data, int partNum);
	public UploadResult completeMultipartObject(String containerName, String objectName, String uploadID, ArrayList<String> partTags, int retentionValue, int storageClass);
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
	 * @param containerName
	 * @param objectName
	 * @param newRetentionDays
	 */
	public UploadResult extendObjectLock(String containerName, String objectName, int newRetentionDays);
	
		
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
	public ReturnCode readObject(String containerName, String objectName, ByteBuffer destination, long offset, long length, boolean computeCRC, String versionID);

	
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
	 * Acts similarly to {@link #deleteObjects(String, String[], String[])} with additional flags.
	 * @param containerName
	 * @param objectNames
	 * @param versionIDs
	 * @param flags
	 */
	ReturnCode deleteObjects(String containerName, String objectNames[], String versionIDs[], int flags);

}
