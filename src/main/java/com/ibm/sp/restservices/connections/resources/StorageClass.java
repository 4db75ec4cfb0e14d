package com.ibm.sp.restservices.connections.resources;

/**
 * The storage class of an object as reported to the server, by ordinal.
 */
public enum StorageClass {
	DEFAULT, ARCHIVE, GOOGLECOLDLINE, GOOGLENEARLINE, S3GLACIER, S3DEEPGLACIER, ICOSAccArchiveStorageClass, NONE
}
