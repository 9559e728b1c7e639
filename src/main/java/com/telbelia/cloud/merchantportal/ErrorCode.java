/*
 * Maps numeric error codes to named constants, falling back to GENERAL_ERROR for any code not
 * listed.
 */
package com.telbelia.cloud.merchantportal;

public enum ErrorCode {
    GENERAL_ERROR(100),
    RUNTIME_EXCEPTION(101),
    SIGNATURE_VALIDATION(102),
    VALIDATION_EXCEPTION(103),
    MY_RETAIL_EXCEPTION(200),
    JWT_TOKEN_IS_EXPIRED_OR_INVALID(1100);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan over the constants: 1100 gives JWT_TOKEN_IS_EXPIRED_OR_INVALID, while an
     * unlisted 999 gives GENERAL_ERROR, the same result as 100.
     */
    static ErrorCode fromCode(int code) {
        ErrorCode[] errorCodes = ErrorCode.values();
        for (ErrorCode errorCode: errorCodes) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return GENERAL_ERROR;
    }
}
