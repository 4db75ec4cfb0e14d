package com.syrerio.dsm.cloud.api;

import com.google.cloud.storage.StorageClass;

/**
 * The storage classes the server asks for, numbered by ordinal, with the name each cloud gives them.
 */
public enum CloudStorageClass {
	DEFAULT(null, StorageClass.STANDARD, false),
	ARCHIVE("GLACIER", StorageClass.ARCHIVE, true),
	GOOGLECOLDLINE(null, StorageClass.COLDLINE, false),
	GOOGLENEARLINE(null, StorageClass.NEARLINE, false),
	S3GLACIER("GLACIER", StorageClass.STANDARD, true),
	S3DEEPGLACIER("DEEP_ARCHIVE", StorageClass.STANDARD, true),
	ICOSAccArchiveStorageClass("ACCELERATED", StorageClass.STANDARD, true);

	private final String s3Name;
	private final StorageClass googleClass;
	private final boolean archive;

	private CloudStorageClass(String s3Name, StorageClass googleClass, boolean archive) {
		this.s3Name = s3Name;
		this.googleClass = googleClass;
		this.archive = archive;
	}

	private static CloudStorageClass bySPValue(int spValue) {
		return spValue >= 0 && spValue < values().length ? values()[spValue] : DEFAULT;
	}

	/** The S3 storage-class name for the server's value; null for the default. */
	public static String getS3CloudStorageClassBySPValue(int spValue) {
		return bySPValue(spValue).s3Name;
	}

	public static StorageClass getGoogleStorageClassBySPValue(int spValue) {
		return bySPValue(spValue).googleClass;
	}

	public static boolean isArchiveTypeStorageClass(int spValue) {
		return bySPValue(spValue).archive;
	}

	/** The storage class of an object from the S3 storage-class name it reports; null means the default. */
	public static CloudStorageClass getCloudStorageClass(String s3Name) {
		if (s3Name != null) {
			for (CloudStorageClass csc : new CloudStorageClass[] { S3GLACIER, S3DEEPGLACIER, ICOSAccArchiveStorageClass }) {
				if (csc.s3Name.equalsIgnoreCase(s3Name)) {
					return csc;
				}
			}
		}
		return DEFAULT;
	}
}
