/*
 * Pairs each of five environments with two base URLs, one for the merchant portal and one for the
 * identity service. Both are exposed as public final fields, and every value ends in a slash,
 * ready for relative paths.
 */
package com.telbelia.mpos.util;

public enum MerchantPortalEndpoint {

    DEV("https://portal.dev.vendor-test.example/merchant-portal/", "https://idm.dev.vendor-test.example/"),
    UAT("https://portal.uat.vendor-test.example/merchant-portal/", "https://idm.uat.vendor-test.example/"),
    FAT("https://portal.fat.vendor-test.example/merchant-portal/", "https://idm.fat.vendor-test.example/"),
    DEMO("https://portal.demo.vendor-test.example/merchant-portal/", "https://idm.demo.vendor-test.example/"),
    PRODUCTION("https://portal.vendor-test.example/merchant-portal/", "https://idm.vendor-test.example/");

    public final String merchantPortal;
    public final String idm;

    MerchantPortalEndpoint(String merchantPortal, String idm) {
        this.merchantPortal = merchantPortal;
        this.idm = idm;
    }
}
