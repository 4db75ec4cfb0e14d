/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class MultiObjectDeleteException extends AmazonS3Exception {

    private static final long serialVersionUID = 1L;

    private final List<DeleteError> errors = new ArrayList<DeleteError>();

    public MultiObjectDeleteException(com.amazonaws.services.s3.model.MultiObjectDeleteException e) {
        super(e);
        for (com.amazonaws.services.s3.model.MultiObjectDeleteException.DeleteError error : e.getErrors()) {
            errors.add(new DeleteError(error));
        }
    }

    public List<DeleteError> getErrors() {
        return errors;
    }

    public static class DeleteError {

        private final com.amazonaws.services.s3.model.MultiObjectDeleteException.DeleteError error;

        DeleteError(com.amazonaws.services.s3.model.MultiObjectDeleteException.DeleteError error) {
            this.error = error;
        }

        public String getKey() {
            return error.getKey();
        }

        public String getCode() {
            return error.getCode();
        }

        public String getMessage() {
            return error.getMessage();
        }
    }
}
