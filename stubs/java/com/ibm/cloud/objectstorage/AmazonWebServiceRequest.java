/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage;

import com.amazonaws.RequestClientOptions;

/** What the requests of this replacement have in common; they are the AWS SDK's requests. */
public interface AmazonWebServiceRequest {

    RequestClientOptions getRequestClientOptions();
}
