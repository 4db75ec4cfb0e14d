/*
 * Two constants naming the operations bucket creation and permissions check.
 */
package com.syrerio.dsm.cloud.api;

public enum Originator {
	BUCKET_CREATION, PERMISSIONS_CHECK
}
