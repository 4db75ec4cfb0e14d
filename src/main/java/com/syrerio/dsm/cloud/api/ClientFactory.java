package com.syrerio.dsm.cloud.api;

/**
 * A simple interface meant as an argument for the ClientCollection constructor
 * to specify what kind of clients will be added to it, so that the collection
 * can construct the client using the given information when needed.
 */
public interface ClientFactory {

    /** An attempt to construct a cloud client with the given inputs */
    ClientInterface buildClient(String collectionKey, String endpoint, String id, String password);

}
