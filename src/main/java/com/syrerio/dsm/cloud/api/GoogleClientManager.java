package com.syrerio.dsm.cloud.api;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps Google Cloud Storage clients, pooled by the private key id of the service-account key they were built from.
 */
public class GoogleClientManager {

	public static class StorageWrapper {
		public final Storage client;
		private final String keyId;

		private StorageWrapper(Storage client, String keyId) {
			this.client = client;
			this.keyId = keyId;
		}

		public String getKeyId() {
			return keyId;
		}
	}

	private final Map<String, Deque<StorageWrapper>> idle = new HashMap<String, Deque<StorageWrapper>>();

	/**
	 * A client for the service-account key given as JSON: an idle one built from the same key, or a new one.
	 */
	public StorageWrapper getClient(String keyJson) throws IOException {
		String keyId = new Gson().fromJson(keyJson, JsonObject.class).get("private_key_id").getAsString();
		synchronized (idle) {
			Deque<StorageWrapper> clients = idle.get(keyId);
			if (clients != null && !clients.isEmpty()) {
				return clients.pop();
			}
		}
		ServiceAccountCredentials credentials = ServiceAccountCredentials.fromStream(new ByteArrayInputStream(keyJson.getBytes(StandardCharsets.UTF_8)));
		StorageOptions.Builder options = StorageOptions.newBuilder().setCredentials(credentials).setProjectId(credentials.getProjectId());
		String emulatorHost = System.getenv("STORAGE_EMULATOR_HOST");
		if (emulatorHost != null && !emulatorHost.isEmpty()) {
			options.setHost(emulatorHost);
		}
		return new StorageWrapper(options.build().getService(), keyId);
	}

	/** Gives a client back for reuse. */
	public void returnClient(StorageWrapper wrapper) {
		if (wrapper != null) {
			synchronized (idle) {
				idle.computeIfAbsent(wrapper.getKeyId(), k -> new ArrayDeque<StorageWrapper>()).push(wrapper);
			}
		}
	}
}
