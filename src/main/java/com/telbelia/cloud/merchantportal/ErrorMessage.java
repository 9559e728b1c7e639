/*
 * Immutable error value with a required numeric code and message and an optional subcode.
 * getErrorCode turns the number into an ErrorCode, and callers must check hasSubcode before
 * calling getSubcode.
 */
package com.telbelia.cloud.merchantportal;

public class ErrorMessage {
    private final Integer code;
    private final String message;
    private final Integer subcode;

    public ErrorMessage(Integer code, String message, Integer subcode) {
        Objects.requireNonNull(code, "code == null");
        Objects.requireNonNull(message, "message == null");
        this.code = code;
        this.message = message;
        this.subcode = subcode;
    }

    public int getCode() {
        return code;
    }

    public ErrorCode getErrorCode() {
        // Codes without a matching constant collapse to GENERAL_ERROR, so only getCode can tell an
        // unlisted 150 apart from 100.
        return ErrorCode.fromCode(code);
    }

    public String getMessage() {
        return message;
    }

    public int getSubcode() {
        // A missing subcode throws IllegalStateException instead of returning a sentinel such as
        // 0, so 0 stays usable as a real subcode.
        if (subcode == null) {
            throw new IllegalStateException("Subcode is null. Check first with #hasSubcode()");
        } else {
            return subcode;
        }
    }

    public boolean hasSubcode() {
        return subcode != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ErrorMessage that = (ErrorMessage) o;
        return Objects.equals(code, that.code) &&
                Objects.equals(message, that.message) &&
                Objects.equals(subcode, that.subcode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, subcode);
    }

    @Override
    public String toString() {
        return "ErrorMessage{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", subcode=" + subcode +
                '}';
    }
}
