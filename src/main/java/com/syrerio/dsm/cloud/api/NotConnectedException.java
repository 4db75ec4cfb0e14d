/*
 * Unchecked exception with no message or extra state.
 */
package com.syrerio.dsm.cloud.api;

public class NotConnectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
