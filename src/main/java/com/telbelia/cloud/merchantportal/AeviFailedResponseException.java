package com.telbelia.cloud.merchantportal;

import java.util.List;

/**
 * This exception is thrown when AeviHeader is FAIL.
 */
public class AeviFailedResponseException extends Exception {

    private final List<ErrorMessage> errorMessages;

    public AeviFailedResponseException(List<ErrorMessage> errorMessages) {
        this.errorMessages = errorMessages;
    }

    /**
     * @return list of error messages
     */
    public List<ErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public String getMessage() {
        // Each ErrorMessage's toString shapes this text, and a null list prints as null.
        return "Aevi Merchant Portal API call ends with Aevi header is FAIL and error messages is " + errorMessages;
    }
}
