package com.telbelia.cloud.merchantportal;

import java.util.Collections;
import java.util.List;

/**
 * Header of a response. Contains information of whether the request was carried out correct or not
 */
public class ResponseHeader {
    private final ResponseStatus status;
    private final List<ErrorMessage> errorMessages;

    /**
     * @param status The status
     * @param errorMessages A list of {@link ErrorMessage}s or {@code null}
     */
    public ResponseHeader(ResponseStatus status, List<ErrorMessage> errorMessages) {
        // Status is required because isOK and equals compare it; the error list may be null.
        Objects.requireNonNull(status, "status == null");
        this.status = status;
        // Stored by reference, not copied.
        this.errorMessages = errorMessages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResponseHeader that = (ResponseHeader) o;
        return status == that.status && Objects.equals(errorMessages, that.errorMessages);
    }

    /**
     * @return An immutable list of {@link ErrorMessage}s with 0 or more entries. Never {@code null}
     */
    public List<ErrorMessage> getErrorMessages() {
        if (errorMessages == null) {
            return Collections.emptyList();
        }
        // This view rejects modification but still shows later changes the caller makes to the
        // list passed in.
        return Collections.unmodifiableList(errorMessages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, errorMessages);
    }

    /**
     * @return Return if the response status is {@link ResponseStatus#OK} or not
     */
    public boolean isOK() {
        // FAIL, or any status other than OK, gives false.
        return status == ResponseStatus.OK;
    }

    @Override
    public String toString() {
        return "ResponseHeader{" +
               "status='" + status + '\'' +
               ", errorMessages='" + errorMessages + '\'' +
               '}';
    }
}
