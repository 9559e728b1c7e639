package com.telbelia.sdk.mpos.task;

/**
 * STAND-IN for the pinned payment-gateway certificate chains (the real ones belong to the
 * gateway's operator). Both sets hold one self-signed test certificate made for this project,
 * for CN and DNS name payment-gateway.example; a gateway stand-in that serves TLS with the
 * matching key passes the pinning check.
 */
public class CertificatePemChains {

    private static final String TEST_CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIDDTCCAfWgAwIBAgIIcJwROcBw6fwwDQYJKoZIhvcNAQELBQAwIjEgMB4GA1UE\n" +
            "AxMXcGF5bWVudC1nYXRld2F5LmV4YW1wbGUwIBcNMjYxMjE3MDExMzU3WhgPMjEy\n" +
            "NjExMjMwMTEzNTdaMCIxIDAeBgNVBAMTF3BheW1lbnQtZ2F0ZXdheS5leGFtcGxl\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmiyiW09Q8bY4QCYGC8df\n" +
            "qhAOcC04k/W5M8taezc/TzWr8buTb7Bb+hgx4wUQeGbJtU5Gk1RFuCVEud/lvbcn\n" +
            "n0sokpHFxb5WiwwR7UbvkJ3xeu3jrWQUBt06Ko7yIAP8Z15M3/Sng0L8lbvDOivR\n" +
            "/vBxWos5s+7573hCq+5PTxoUx9992Tf1/gC6k5PuH0xErjzZTlMZKoHCzP1WGtbc\n" +
            "j9HNlyv6vxQpAUutWmsEs+SexecZeCFRWymNn1S0BCunhHv+69ucAYgMWjZYYQlB\n" +
            "aG5ZdDu4hEJ6BauDqD0ovaCAYqPfwwR5dw3Z0D5W2HtqJPy4rw8Jq2QhTU8w62n3\n" +
            "cwIDAQABo0UwQzAdBgNVHQ4EFgQUsC2LWlnQbwladSSWQozp/xu8Gc0wIgYDVR0R\n" +
            "BBswGYIXcGF5bWVudC1nYXRld2F5LmV4YW1wbGUwDQYJKoZIhvcNAQELBQADggEB\n" +
            "AAauTGs5LgRXbBtEz6HnJD6UuXX23p0ogQ5KIQXBOPSYHoqQ+tOWb1sWBTNs2azL\n" +
            "GoQYLEzR2PDi/yyaLgo3OkrO5ddAGK/EpUW4ci41WKFF+SPozBOKfmc4sXk3ZYxF\n" +
            "f8kx8t0ITrznPZjYt/kagOIWxdtYSd3Y1wn+OWS0jTCiYoIZkUnP5vVkrC1bar+2\n" +
            "XwJckCgvP/7jWTd1VRvUIyHe0mx2wRit7XyNuiuum7i8lHyBBjsiI5yeSoiqlHGM\n" +
            "HPiZhyGOYOIdPpLXYzrurJgw3t2N04oxWoi/st0uXQ5DRFy0+tH8tdhzAW/pnYu8\n" +
            "NV1l8ZN327+4O3IzLb+t+zw=\n" +
            "-----END CERTIFICATE-----\n";

    /** UAT */
    public static String[] pemCertificateSetA = {TEST_CERTIFICATE};

    /** PRODUCTION */
    public static String[] pemCertificateSetB = {TEST_CERTIFICATE};
}
