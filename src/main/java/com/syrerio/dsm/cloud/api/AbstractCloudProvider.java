package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.parse.InvalidCloudPathException;

import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is extended by all classes that interface with cloud vendors.
 * These classes should override functions from the Provider interface.
 *  
 */
public abstract class AbstractCloudProvider implements Provider {	
    
    /** The maximum length of an object name */
	protected static final int MAX_OBJ_NAME_LEN = 100;

	/**
	 * Must be implemented by subclasses
	 * @see Provider#verifyCredentials(String, String, String, ValidateCloudAction)
	 */
	public abstract ValidateResult verifyCredentials(String id, String password, String bucketName, ValidateCloudAction action);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#connect(String, String)
	 */
	public abstract ReturnCode connect(String username, String password);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#close()
	 */
	public abstract ReturnCode close();

	/**
	 * Must be implemented by subclasses
	 * @see Provider#createContainer(String, boolean)
	 */
	public abstract ReturnCode createContainer(String cloudPath, boolean autoCreateBucket);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#deleteContainer(String)
	 */
	public abstract ReturnCode deleteContainer(String cloudPath);

    /**
     * Must be implemented by subclasses.
     * @see Provider#writeObject(String, String, ByteBuffer, ByteBuffer, int, int, ChronoUnit)
     */
    @Override
    public abstract UploadResult writeObject(String cloudPath, String objectName, ByteBuffer headerBuffer, ByteBuffer contentBuffer, int storageClass, int lockDuration, ChronoUnit chronoUnit);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#readObject(String, String, ByteBuffer, long, long, String)
	 */
	public abstract ReturnCode readObject(String cloudPath, String objectName, ByteBuffer outputBuffer, long offset,
			long numBytesToRead, String versionId);

	/**
	 * Must be implemented by subclasses.
	 * @see Provider#auditObject(String, String, String, String)
	 */
	public abstract AuditResult auditObject(String cloudPath, String objectName, String eTag, String versionID);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#deleteObjects(String, String[], String[])
	 */
	public abstract ReturnCode deleteObjects(String cloudPath, String[] objectNames, String[] versionIds);

	/**
	 * Must be implemented by subclasses
	 * @see Provider#getStats()
	 */
	public abstract CloudStats getStats();

	/**
	 * This method is not be implemented by default. The method should be
	 * overridden by the class which implements Amazon S3.
	 * @see Provider#listObjects(String, String, String, String, String, int)
	 */
	public ListingResult listObjects(String bucketName, String prefix, String delimiter,
			String startAfter, String marker, int maxKeys) {
		throw new UnsupportedOperationException("listObjects is not implemented for this provider.");
	}

	/**
	 * This function is not implemented by default.
	 * @see Provider#sortedListOfObjects(String, String)
	 */
	public String[] sortedListOfObjects(String cloudPath, String initialMarker) {
		throw new UnsupportedOperationException("sortedListOfObjects is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#uploadFile(String, String, String, long, long, int, int)
	 */
	public UploadResult uploadFile(String cloudPath, String key, String filename,
            long length, long ctlAddress, int storageClass, int lockDurationInDays) {
		throw new UnsupportedOperationException("uploadFile is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#downloadFile(String, String, String, boolean)
	 */
	public ReturnCode downloadFile(String cloudPath, String key, String filename, boolean multi) {
		throw new UnsupportedOperationException("downloadFile is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#writeBuffer(String, String, ByteBuffer, int, int)
	 */
	public UploadResult writeBuffer(String cloudPath, String key, ByteBuffer buffer, int storageClass, int lockDurationInDays) {
		throw new UnsupportedOperationException("writeBuffer is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default
	 * @see Provider#initiateMultipartObject(String, String, int, int)
	 */
	public UploadResult initiateMultipartObject(String cloudPath, String key, int storageClass, int lockDurationInDays) {
		throw new UnsupportedOperationException("initiateMultipartObject is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#writeObjectPart(String, String, String, ByteBuffer, int)
	 */
	public UploadResult writeObjectPart(String cloudPath, String key, String uploadId, ByteBuffer buffer, int partNumber) {
		throw new UnsupportedOperationException("writeObjectPart is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#completeMultipartObject(String, String, String, ArrayList, int, int)
	 */
	public UploadResult completeMultipartObject(String cloudPath, String key, String uploadId,
            ArrayList<String> partsList, int storageClass, int lockDuration) {
		throw new UnsupportedOperationException("completeMultipartObject is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#abortMultipartObject(String, String, String)
	 */
    public ReturnCode abortMultipartObject(String cloudPath, String key, String uploadId) {
		throw new UnsupportedOperationException("abortMultipartObject is not implemented for this provider.");
	}

    /**
     * This method is not implemented by default.
     * @see Provider#updateStorageClass(String, String, int) 
     */
	public ReturnCode updateStorageClass(String cloudPath, String key, int storageClass) {
		throw new UnsupportedOperationException("updateStorageClass is not implemented for this provider.");
	}

    /**
     * This method is not implemented by default.
     */
	public UploadResult extendObjectLock(String bucketWithFullKey, String versionId, int lockDurationInDays) {
		throw new UnsupportedOperationException("extendObjectLock is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#getObjectMetadata(String, String)
	 */
    public MetadataResult getObjectMetadata(String cloudPath, String key) {
		throw new UnsupportedOperationException("getObjectMetadata is not implemented for this provider.");
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#restoreObject(String, String, int, int)
	 */
    public ReturnCode restoreObject(String cloudPath, String key, int expirationInDays, int tier) {
		throw new UnsupportedOperationException("restoreObject is not implemented for this provider.");
	}
    
    /**
     * This method is not implemented by default.
     * @see Provider#deleteLargeObjects(String, String[], String[])
     */
	public ReturnCode deleteLargeObjects(String cloudConstruct, String[] objectNames, String[] versionIDs) {
		throw new UnsupportedOperationException("deleteLargeObjects is not implemented for this provider.");
	}

	/**
	 * By default return CloudVendor value of Unknown. The method should be
	 * overridden by classes for specific vendors.
	 * @see Provider#getVendorType()
	 */
	public CloudVendor getVendorType() {
		return CloudVendor.Unknown;
	}

	/**
	 * The default method will simply call
	 * readObject(cloudPath, objectName,
	 * outputBuffer, offset, numBytesToRead, versionId). The method should be
	 * overridden by classes for other vendors.
	 * @see Provider#readObject(String, String, ByteBuffer, long, long, boolean, String)
	 */
    public ReturnCode readObject(String cloudPath, String objectName, ByteBuffer outputBuffer, long offset,
			long numBytesToRead, boolean updateCntrInfo, String versionId) {
		// updateCntrInfo is dropped here; only overrides can act on it.
		return readObject(cloudPath, objectName, outputBuffer, offset, numBytesToRead, versionId);
	}

	/**
	 * The default method will simply call deleteObjects(cloudPath, objectNames,
	 * versionIds). The method should be overridden by classes for other
	 * vendors.
	 * @see Provider#deleteObjects(String, String[], String[], int)
	 */
    public ReturnCode deleteObjects(String cloudPath, String[] objectNames, String[] versionIds, int minAgeInDays) {
		// minAgeInDays is ignored here, so objects of any age are deleted.
		return deleteObjects(cloudPath, objectNames, versionIds);
	}

	/**
	 * By default return null.
	 * @see Provider#getReadCacheKey()
	 */
	public String getReadCacheKey() {
		return null;
	}

	/**
	 * This method is not implemented by default.
	 * @see Provider#getDefaultRetention(String)
	 */
	public int getDefaultRetention(String bucketName) {
		throw new UnsupportedOperationException("getDefaultRetention is not implemented for this provider.");
	}
	
	/**
	 * Maps an exception to a return code, logging the unexpected ones.
	 */
	public ReturnCode handleGeneralException(Exception e, String providerName) {
		final String METHOD = "handleGeneralException";

		// Each check is a plain type test, so order only matters for subtypes: a
		// NumberFormatException, being an IllegalArgumentException, maps to IllegalArgument. Only
		// BufferOverflow, NoSuchElement and unmatched types are logged.
		if (e instanceof CanceledException) {
			return (ReturnCode.ProcessCanceled);
		}

		if (e instanceof InvalidCloudPathException) {
			return (ReturnCode.InternalError);
		}

		if (e instanceof BufferOverflowException) {
			BufferOverflowException boe = (BufferOverflowException) e;
			Log.ffdc(this, METHOD, "Read more data than buffer capacity.", boe);
			return (ReturnCode.InternalError);
		}

		if (e instanceof IllegalArgumentException) {
			return (ReturnCode.IllegalArgument);
		}

		if (e instanceof SocketTimeoutException) {
			return ReturnCode.NotConnected;
		}

		if (e instanceof URISyntaxException) {
			return ReturnCode.CloudInvalidUrl;
		}

		if (e instanceof NoSuchElementException) {
			// The cause is appended only when present.
			String ffdcString = e.getClass().getName() + " " + e.getMessage();
			if (e.getCause() != null) {
				ffdcString += "; cause: " + e.getCause();
			}
			Log.ffdc(this, METHOD, ffdcString);
			return (ReturnCode.InternalError);
		}

		// Any type not matched above is logged with the provider name and reported as
		// InternalError.
		Log.ffdc(this, METHOD, "Unexpected exception in " + providerName + ". " +
				e.getClass().getName() + " " + e.getMessage());
		return (ReturnCode.InternalError);
	}
	
	/**
	 * WARNING!! 
	 * testObjectLevelPermissions can leave test objects behind if it fails.
	 */
	public ReturnCode testObjectLevelPermissions(String containerName, ValidateResult result) {
		// Checks list, audit, write, read-back and delete permissions in that order. Each step
		// runs only while rc is Success, so the first failing step's code is returned.
		// HTTP_Forbidden at each step becomes the matching NotAllowed code.
		final String METHOD = "testObjectLevelPermissions";
		String valueData = "Test data", objName = "testobject";
		String versionID = null;
		String[] versionIDs = null;
		ReturnCode rc;
		String objNameTemp;
		List<String> deleteNames = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.wrap(valueData.getBytes());
		ByteBuffer header = ByteBuffer.wrap("".getBytes());
		int i = 0, LOCK_TIME = 5;
		
		// First test if container-level permission exists
		String[] listOfObjects = sortedListOfObjects(containerName, null);
		// The last element of the listing holds the HTTP status as a decimal string; it is parsed
		// before any object is touched.
		rc = ReturnCode.lookupHTTPStatus(Integer.parseInt(listOfObjects[listOfObjects.length - 1]));
		// A partial listing, or one where prefix listing is unsupported, still proves list
		// permission.
		if (rc == ReturnCode.Success || rc == ReturnCode.PrefixBasedListingNotSupported || rc == ReturnCode.MoreResults) {
			rc = ReturnCode.Success;
		}
		else if (rc == ReturnCode.HTTP_Forbidden) {
			rc = ReturnCode.ListNotAllowed;
		}
		
		// Check if we can audit without getting a permission error
		if (rc == ReturnCode.Success) {
			// Probes testobject, then testobject0, testobject1 and so on until a name is missing.
			// Names that already exist are queued for deletion at the end. For example, if
			// testobject and testobject0 exist, the test writes testobject1.
			while ((rc = auditObject(containerName, objName, null, null).getReturnCode()) == ReturnCode.Success) {
				deleteNames.add(objName);
				objName = "testobject" + i++;
			}
		}
		
		if (rc == ReturnCode.HTTP_Forbidden) {
			rc = ReturnCode.ReadNotAllowed;
		}
		// A missing object is the expected result of the probe, so it counts as success.
		if (rc == ReturnCode.ObjectMissing) {
			rc = ReturnCode.Success;
		}
		
		// Write object
		Log.trace(this, METHOD, "objName: %s", objName);
		// objNameTemp keeps the name actually written, for the read and delete steps.
		objNameTemp = objName;
		if (rc == ReturnCode.Success) {
			// make sure to rewind the buffer
			buffer = ByteBuffer.wrap(valueData.getBytes());
			// The object is written with an empty header and storage class 0, and locked for
			// LOCK_TIME (5) seconds.
			UploadResult ur = writeObject(containerName, objName, header, buffer, 0, LOCK_TIME, ChronoUnit.SECONDS);
			rc = ur.getReturnCodeEnum();
			
			if (rc == ReturnCode.HTTP_Forbidden) {
				rc = ReturnCode.WriteNotAllowed;
			}
			if (rc == ReturnCode.Success) {
				versionID = ur.getVersionId();
				// A null version ID leaves versionIDs null, so the later deletes pass no versions.
				if (versionID != null) {
					versionIDs = new String[] {versionID};
				}
				Log.trace(this, METHOD, "objName: %s, versionID: %s", objName, versionID);
			}
			
			// Only an insufficient-storage failure copies the provider's error text into the
			// result.
			if (result != null && rc == ReturnCode.HTTP_InsufficientStorageError) {
				result.setErrorString(ur.getErrorString());
			}
		}

		if (rc == ReturnCode.Success) {
			// Read object - rewind buffer because it has been completely written
			buffer.rewind();
			
			// Reads back into the same 9-byte buffer from offset 0. valueData.length() equals its
			// byte count because the text is ASCII.
			rc = readObject(containerName, objNameTemp, buffer, 0L, valueData.length(), false, versionID);
			if (rc != ReturnCode.Success) {
				if (rc == ReturnCode.HTTP_Forbidden) {
					rc = ReturnCode.ReadNotAllowed;
				}
				// This cleanup's return code is ignored, so rc keeps the read failure.
				deleteObjects(containerName, new String[] { objNameTemp }, versionIDs);
			}
		}

		// The 10-second sleep outlasts the 5-second lock set at write time. An interrupt ends the
		// wait early and restores the interrupt flag, and the delete still runs.
		if (rc == ReturnCode.Success) {			
			// Wait for the test object's lock to expire before deleting it
			try { Thread.sleep(10 * 1000); }
			catch (InterruptedException ie) { Log.exception(this, METHOD, ie); Thread.currentThread().interrupt(); }
			
			// Delete object
			rc = deleteObjects(containerName, new String[] { objNameTemp }, versionIDs);
			if (rc == ReturnCode.HTTP_Forbidden) {
				rc = ReturnCode.DeleteNotAllowed;
			}
		}
		
		// Queued names are deleted only after a fully successful run, without version IDs, and the
		// outcome is not checked.
		if (rc == ReturnCode.Success && !deleteNames.isEmpty()) {
			Log.trace(this, METHOD, "trying to clean up older testobjects. This could fail.");
			deleteObjects(containerName, deleteNames.toArray(new String[deleteNames.size()]), null);
		}

		// A final InvalidArgument is reported as Success.
		if (rc == ReturnCode.InvalidArgument) {
			rc = ReturnCode.Success;
		}
		
		return rc;
	}
}
