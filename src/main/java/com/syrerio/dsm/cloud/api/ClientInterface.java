package com.syrerio.dsm.cloud.api;

/**
 * A simple interface meant to be implemented by various cloud clients in order
 * to utilize the ClientCollection.
 */
public interface ClientInterface {

    /** Returns true, if this client has hit an undesirable state. */
    boolean hasUnrecoverableError();

    /** Returns true if this client is no longer for use in a map. */
    boolean isRemovedFromMap();

    /**
     * Stat that declares how many operations are happening currently, or were
     * recently happening before cleanup.
     */
    int getCurrentUserCount();

}
