package com.syrerio.dsm.cloud.api;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.syrerio.dsm.cloud.parse.GoogleCloudPath;
import com.syrerio.dsm.cloud.parse.InvalidCloudPathException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns uploaded parts into the final object within Google's limit of sources per compose. When there
 * are more parts than that, they are composed into a head object in turns, and the head into the final object.
 */
public class GoogleComposer {

	static final int MAX_COMPOSE_SOURCES = 32;

	private final GoogleCloudPath cp;
	private final ArrayList<String> parts;
	private final StorageClass storageClass;
	private final String headKey;
	private int next = 0;
	private boolean headWritten = false;

	public GoogleComposer(GoogleCloudPath cp, ArrayList<String> parts, StorageClass storageClass) throws InvalidCloudPathException {
		this.cp = cp;
		this.parts = parts;
		this.storageClass = storageClass;
		this.headKey = cp.getPartPrefix() + "head";
	}

	public boolean hasNext() {
		return next < parts.size();
	}

	/** The next compose request: into the head while more parts remain than one request takes, else into the final object. */
	public Storage.ComposeRequest getNext() {
		List<String> sources = new ArrayList<String>();
		if (headWritten) {
			sources.add(headKey);
		}
		int end = Math.min(parts.size(), next + MAX_COMPOSE_SOURCES - sources.size());
		sources.addAll(parts.subList(next, end));
		next = end;
		String target = hasNext() ? headKey : cp.getFullKey();
		headWritten = headWritten || hasNext();
		return Storage.ComposeRequest.newBuilder().addSource(sources).setTarget(BlobInfo.newBuilder(cp.getBucketName(), target).build()).build();
	}

	public boolean isThereAHeadPart() {
		return headWritten;
	}

	/** The request that rewrites the composed object into the wanted storage class. */
	public Storage.CopyRequest copyToStorageClass(BlobId blobId) {
		return Storage.CopyRequest.newBuilder().setSource(blobId).setTarget(BlobInfo.newBuilder(blobId.getBucket(), blobId.getName()).setStorageClass(storageClass).build()).build();
	}
}
