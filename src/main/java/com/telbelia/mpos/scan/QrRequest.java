/*
 * Turns scanned QR content into a request that can later produce an ApiTransactionRequest via
 * buildRequest. The factory rejects empty content, sends text starting with the payment URL scheme
 * to SaleUrlParser, and hands any other text to QrTextRequest. An ApiException from the URL parser
 * is rethrown as QRPaymentException with the same message, so callers handle a single exception
 * type.
 */
package com.telbelia.mpos.scan;

import android.net.Uri;

import com.telbelia.mpos.api.url.ApiException;
import com.telbelia.mpos.api.url.ApiTransactionRequest;
import com.telbelia.mpos.api.url.SaleUrlParser;
import com.telbelia.mpos.api.url.UrlParams;
import com.telbelia.mpos.util.StringUtils;

/**
 * Interface to build request object for Retail sdk
 */

public interface QrRequest {

    ApiTransactionRequest buildRequest(boolean useRealApiActivities);


    /**
     * Factory for creating QrRequest. Depending on QrContent it will create
     * {@link QrTextRequest} or {@link SaleUrlParser}.
     */
    class QrRequestFactory {


        public static QrRequest create(String qrContent) throws QRPaymentException {
            if(StringUtils.isEmpty(qrContent)) {
                throw new QRPaymentException("Empty QR code. Not able to start quick QR payment.");
            }
            // The prefix check is exact and case-sensitive, so a scheme written in other letter
            // case falls through to the plain-text parser.
            if(qrContent.startsWith("com.telbelia.payment://")) {
                final Uri uri = Uri.parse(qrContent);
                try {
                    return new SaleUrlParser(uri,new UrlParams(),false);
                } catch(ApiException ex) {
                    throw new QRPaymentException(ex.getMessage());
                }
            }
            return new QrTextRequest(qrContent);

        }


    }
}
