/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

/** The storage classes, in the order of the AWS SDK's. */
public enum StorageClass {
    Standard, ReducedRedundancy, Glacier, StandardInfrequentAccess, OneZoneInfrequentAccess, IntelligentTiering, DeepArchive, Outposts, GlacierInstantRetrieval, Snow;
}
