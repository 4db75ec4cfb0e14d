/*
 * Checked exception whose only member is a fixed serialization version identifier.
 */
package com.syrerio.dsm.cloud.parse;

public class InvalidCloudPathException extends java.lang.Exception
{

    private static final long serialVersionUID = 1L;

}
