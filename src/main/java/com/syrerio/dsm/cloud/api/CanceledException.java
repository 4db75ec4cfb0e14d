package com.syrerio.dsm.cloud.api;

/** A checked exception thrown when an operation is canceled */
public class CanceledException extends Exception {
    private static final long serialVersionUID = 1L;
}
