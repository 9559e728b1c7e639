/*
 * Response body of the device API, read through Gson annotations. It exposes a status and, on
 * failure, an error with a code and message.
 */
package com.telbelia.mpos.api.device;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class DeviceApiResponse {

    private Header header;

    public Header getHeader() {
        return header;
    }

    public static class Header {

        private ResponseStatus status;

        private Error error;

        public Error getError() {
            return error;
        }

        public ResponseStatus getStatus() {
            return status;
        }

        public enum ResponseStatus {
            OK,
            FAIL
        }

        public static class Error {

            private Code code;

            private String message;

            public Code getCode() {
                return code;
            }

            public String getMessage() {
                return message;
            }

            public enum Code {

                /**
                 * Gson reads the JSON value 100 as this constant. A code not listed in this enum
                 * is read as null, so callers must handle a null code.
                 */
                @SerializedName("100")
                SERVICE_BLOCKED,

                @SerializedName("102")
                INVALID_VERSION,

                @SerializedName("120")
                INVALID_REQUEST,

                @SerializedName("500")
                SERVICE_UNAVAILABLE
            }
        }
    }
}
