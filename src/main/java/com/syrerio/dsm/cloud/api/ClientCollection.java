package com.syrerio.dsm.cloud.api;

import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.Message;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Holds information about endpoints and their associated clients. */
public class ClientCollection<T extends ClientInterface> {

    final String collectionKey;
    final String fullEndpoint;
    final String id;
    final String password;
    final ClientFactory factory;

    /**
     * Every change of a slot between null and non-null must adjust this count, under the map lock.
     */
    int nullClients; // number of entries with null values
    HashMap<String, EndpointInfo> map = new HashMap<>();

    /**
     * Constructs a map collection of EndpointInfos, each of which will be null
     * at first, but fill with new clients when needed.
     * 
     * @param collectionKey A string that uniquely defines the account and cloud
     *            type, so all users can find a collection that has the same
     *            purpose.
     * @param fullEndpoint Potentially multiple endpoint addresses, split by |.
     * @param id Identification string, usually an access key.
     * @param password A password, usually a secret key.
     */
    public ClientCollection(String collectionKey, String fullEndpoint, String id, String password, ClientFactory factory) {
        this.collectionKey = collectionKey;
        this.fullEndpoint = fullEndpoint;
        this.id = id;
        this.password = password;
        this.factory = factory;

        // Each |-separated address gets one empty slot, so "a|b" gives two endpoints and
        // nullClients starts at 2.
        String[] points = fullEndpoint.split("\\|");
        for (String p : points) {
            map.put(p, new EndpointInfo());
            nullClients++;
        }
    }

    /**
     * @return True if every entry in this map is null, false otherwise.
     */
    public boolean isEmpty() {
        // True when no entry holds a client, that is, when nullClients equals the map size.
        return map.size() - nullClients <= 0;
    }

    /**
     * Removes the client object from the specified endpoint.
     */
    public void remove(String endpoint) {
        synchronized (map) {
            EndpointInfo endpointInfo = map.get(endpoint);
            // Only a non-null client is counted, so removing the same endpoint twice does not
            // inflate nullClients.
            if (endpointInfo != null && endpointInfo.getClient() != null) {
                endpointInfo.setClient(null);
                nullClients++;
            }
        }
    }

    /** Makes this endpoint unavailable for use for a short time. */
    public void penalize(String endpoint) {
        synchronized (map) {
            EndpointInfo endpointInfo = map.get(endpoint);
            if (endpointInfo != null) {
                endpointInfo.inflictPenalty(endpoint);
            }
        }
    }

    /** Allows immediate use of the endpoint and clears the penalty. */
    public void cleanRecord(String endpoint) {
        synchronized (map) {
            EndpointInfo endpointInfo = map.get(endpoint);
            if (endpointInfo != null) {
                endpointInfo.cleanRecord();
            }
        }
    }

    /**
     * Finds the client and endpoint with the fewest users, which is
     * theoretically the fastest. This will build a client if it is missing.
     * NOTE: This method returns null if a needed client could not be built.
     */
    @SuppressWarnings("unchecked") // cast of ClientInterface to T
    public T getLeastUseClient() {
        // Returns null when building fails or the factory returns null. An
        // IllegalArgumentException from building penalizes the endpoint for an hour; other
        // exceptions propagate to the caller.
        int low = Integer.MAX_VALUE;
        String lowEndpoint = null;
        ClientInterface lowClient = null;

        synchronized (map) {
            Set<Map.Entry<String, EndpointInfo>> entries = map.entrySet();

            // With a single endpoint its penalty is ignored, so that endpoint is always returned
            // or rebuilt.
            if (entries.size() == 1) {
                // Shortcut for the most likely scenario (single endpoint).
                Map.Entry<String, EndpointInfo> entry = entries.iterator().next();
                EndpointInfo info = entry.getValue();
                lowEndpoint = entry.getKey();
                lowClient = info.getClient();
            } else {
                // If no endpoint is available for use, a randomly selected
                // one is used as a backup, so that the same address isn't
                // always tried.

                // Select the random index (inclusive start)
                int backupPlanIndex = (int) ((double) entries.size() * Math.random());
                int i = 0;

                for (Map.Entry<String, EndpointInfo> e : entries) {
                    EndpointInfo endpointInfo = e.getValue();
                    if (endpointInfo.availableForUse()) {
                        ClientInterface temp = endpointInfo.getClient();
                        // Prioritize nulls
                        if (temp == null) {
                            lowClient = null;
                            low = 0;
                            lowEndpoint = e.getKey();
                            break;
                        }

                        int currentValue = temp.getCurrentUserCount();
                        if (currentValue < low) {
                            low = currentValue;
                            lowEndpoint = e.getKey();
                            lowClient = temp;
                        }
                    } else {
                        // If no selections have been made, allow a random use a
                        // backup.
                        if (lowEndpoint == null) {
                            // A backup sets lowEndpoint but leaves low at MAX_VALUE, so any later
                            // available endpoint still replaces it.
                            if (backupPlanIndex == i) {
                                lowEndpoint = e.getKey();
                                lowClient = endpointInfo.getClient();
                            }
                        }
                    }
                    i++;
                }
            }

            // The client may exist but be in an unrecoverable errored state.
            if (lowClient != null && (lowClient.hasUnrecoverableError() || lowClient.isRemovedFromMap())) {
                lowClient = null;
            }

            // Create new client
            if (lowClient == null) {
                EndpointInfo endpointInfo = map.get(lowEndpoint);

                try {
                    lowClient = buildClient(collectionKey, lowEndpoint, id, password);
                    if (lowClient != null && endpointInfo != null) {
                        // nullClients drops only if the slot was empty, keeping the count right
                        // when a broken client is replaced.
                        boolean wasNull = endpointInfo.getClient() == null;
                        endpointInfo.setClient(lowClient);
                        if (wasNull) {
                            nullClients--;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Log.ffdc(this, "getLeastUseClient", "Couldn't build client due to an illegal argument exception; endpoint " + lowEndpoint);

                    // Mark down as bad and use another
                    if (endpointInfo != null) {
                        endpointInfo.inflictMaxPenalty(lowEndpoint);
                    }
                }
            }
        }

        return (T) lowClient;
    }

    /**
     * Builds a client using the given factory. Override this for testing.
     * 
     * @return a new client using the factory.
     */
    protected ClientInterface buildClient(String collectionKey, String endpoint, String id, String password) {
        return factory.buildClient(collectionKey, endpoint, id, password);
    }

    /**
     * Used to keep track of an endpoint's client and any penalty that makes
     * the endpoint temporarily unavailable.
     */
    private class EndpointInfo {

        private ClientInterface client = null;
        private int penaltyTier = 0;
        private boolean canUse = true;
        private long useAgainMillis = System.currentTimeMillis();

        public EndpointInfo() {}

        public ClientInterface getClient() {
            return client;
        }

        public void setClient(ClientInterface client) {
            this.client = client;
        }

        /** Creates an allotted amount of time to avoid this endpoint. */
        public void inflictPenalty(String endpoint) {
            // Do not update if the current penalty hasn't been flagged expired.
            if (availableForUse()) {
                // A call during an active penalty changes nothing. The tier is reset only by
                // cleanRecord, so repeated penalties escalate through 1, 2, 5, 15 and 30 minutes
                // to one hour at tier 6, where it stays.
                canUse = false;

                // Increase penalty
                if (penaltyTier < 6) {
                    penaltyTier++;
                }

                // Determine the penalty length
                Duration penaltyLength = null;
                switch (penaltyTier) {
                    case 1:
                        penaltyLength = Duration.ofMinutes(1);
                        break;
                    case 2:
                        penaltyLength = Duration.ofMinutes(2);
                        break;
                    case 3:
                        penaltyLength = Duration.ofMinutes(5);
                        break;
                    case 4:
                        penaltyLength = Duration.ofMinutes(15);
                        break;
                    case 5:
                        penaltyLength = Duration.ofMinutes(30);
                        break;
                    case 6:
                        penaltyLength = Duration.ofHours(1);
                        // The endpoint is reported each time a top-tier penalty is applied.
                        Log.writeMsg(Message.SD_CLOUD_ENDPOINT_NOT_CONNECTED, new String[] { endpoint });
                        break;
                }

                useAgainMillis = System.currentTimeMillis() + penaltyLength.toMillis();
            }
        }

        /** Log the error message and set the penalty to one hour. */
        public void inflictMaxPenalty(String endpoint) {
            // Do not update if the current penalty hasn't been flagged expired.
            if (availableForUse()) {
                canUse = false;
                penaltyTier = 6;
                useAgainMillis = System.currentTimeMillis() + Duration.ofHours(1).toMillis();
                Log.writeMsg(Message.SD_CLOUD_ENDPOINT_NOT_CONNECTED, new String[] { endpoint });
            }
        }

        /** Reset all penalty information. */
        public void cleanRecord() {
            penaltyTier = 0;
            canUse = true;
            useAgainMillis = System.currentTimeMillis();
        }

        /**
         * @return true if this end point is available for use, and false if it
         *         is still incurring a penalty.
         */
        public boolean availableForUse() {
            // canUse stays false once penalized, so availability then depends only on the clock
            // until cleanRecord.
            return canUse ? true : System.currentTimeMillis() > useAgainMillis;
        }
    }
}
