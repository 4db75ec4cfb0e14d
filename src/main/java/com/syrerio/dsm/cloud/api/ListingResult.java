/*
 * Turns one page of a storage listing into a flat list of names plus a continuation marker for
 * fetching the next page. Overloads cover the Google Cloud Storage, Amazon S3, IBM object storage
 * and Azure blob and container listing types. Each overload replaces keyList and sets nextMarker
 * only when the provider reports more results. The return code stays InternalError until
 * withReturnCode or setReturnCode is called, so callers chain a listing call with a code.
 */
package com.syrerio.dsm.cloud.api;

import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.microsoft.azure.storage.ResultSegment;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.ArrayList;
import java.util.Iterator;

public class ListingResult {

	/**
	 * Starts as InternalError so a result returned without an explicit code is never read as
	 * success.
	 */
	private ReturnCode returnCode = ReturnCode.InternalError;
	/**
	 * Left null on a fresh instance when the listing has no further page; a listing call never
	 * clears a marker set by an earlier call on the same instance.
	 */
	private String nextMarker;
	private ArrayList<String> keyList = new ArrayList<String>();
	
	/**
	 * Takes the marker from this page, but collects names through iterateAll, which can fetch
	 * later pages, and stops at maxResults names.
	 */
	public ListingResult withObjectListing(Page<Blob> objectListing, int maxResults) {
	    if (objectListing.hasNextPage())
	    	nextMarker = objectListing.getNextPageToken();
	    
	    keyList = new ArrayList<String>();
	    
		Iterator<Blob> blobit = objectListing.iterateAll().iterator();
		
		// The size check caps the names, so with maxResults 3 and five blobs only the first three
		// names are kept.
		while (blobit.hasNext() && keyList.size()<maxResults) {
	        Blob blob = blobit.next();
	        BlobId blobId = blob.getBlobId();
	        keyList.add(blobId.getName());
		}
		return this;
	}
	
	public ListingResult withObjectListing(ListObjectsV2Result objectListing) {
	    if (objectListing.isTruncated()) {
	    	nextMarker = objectListing.getNextContinuationToken();
	    }
	    keyList = new ArrayList<String>();
	    // Common prefixes are added ahead of the object keys, and only when the request used a
	    // delimiter; with delimiter "/" over "a/x" and "b.txt" the list is "a/" then "b.txt".
	    if(objectListing.getDelimiter() != null){
	    	for (String prefix : objectListing.getCommonPrefixes()) {
	    		keyList.add(prefix);
	    	}
	    }
	    for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
	    	keyList.add(objectSummary.getKey());
	    }
	    return this;
	}
	
	/**
	 * Same steps as the Amazon S3 overload, applied to the IBM object storage listing types.
	 */
	public ListingResult withObjectListing(com.ibm.cloud.objectstorage.services.s3.model.ListObjectsV2Result objectListing) {
	    if (objectListing.isTruncated()) {
	    	nextMarker = objectListing.getNextContinuationToken();
	    }
	    keyList = new ArrayList<String>();
	    if(objectListing.getDelimiter() != null){
	    	for (String prefix : objectListing.getCommonPrefixes()) {
	    		keyList.add(prefix);
	    	}
	    }
	    for (com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
	    	keyList.add(objectSummary.getKey());
	    }
	    return this;
	}
	
	public ListingResult withObjectListing(ResultSegment<ListBlobItem> objectListing) {
	    if (objectListing.getHasMoreResults()) {
	    	nextMarker = objectListing.getContinuationToken().getNextMarker();
	    }
	    keyList = new ArrayList<String>();
	    ArrayList<ListBlobItem> results = objectListing.getResults();
	    for (ListBlobItem result : results) {
	    	// Each item must be a CloudBlob, or this cast throws ClassCastException.
	    	CloudBlob blob = (CloudBlob)result;
	    	keyList.add(blob.getName());
	    }
	    return this;
	}
	
	/**
	 * Gathers container names, not blob names, taking the marker in the same way as the blob
	 * overload.
	 */
	public ListingResult withContainerListing(ResultSegment<CloudBlobContainer> containerList) {
		if (containerList.getHasMoreResults()) {
		    	nextMarker = containerList.getContinuationToken().getNextMarker();
		}
		keyList = new ArrayList<String>();
		ArrayList<CloudBlobContainer> results = containerList.getResults();
		for (CloudBlobContainer result : results) {
		    CloudBlobContainer container = (CloudBlobContainer)result;
		    keyList.add(container.getName());
		}
		    return this;
	}
	
	public String getNextMarker() { return nextMarker; }
	
	public ListingResult withReturnCode(ReturnCode returnCode) {
	    setReturnCode(returnCode);
	    return this;
	}

	public void setReturnCode(ReturnCode returnCode) { this.returnCode = returnCode; }
	/**
	 * Gives the numeric value of the code; getReturnCodeEnum gives the enum itself.
	 */
	public int    getReturnCode()     { return returnCode.getValue();      }
	public ReturnCode getReturnCodeEnum() { return returnCode;	}
	public int    getResultLen()      { return keyList.size(); }
	public ArrayList<String> getKeyList() { return keyList; }
}
