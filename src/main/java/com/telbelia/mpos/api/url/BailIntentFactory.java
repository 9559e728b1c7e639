/*
 * Builds a view intent that sends the user back to the caller's back URL when there is no request
 * object to answer with. It reads that URL from the incoming URI's query and adds the default
 * mandatory result value through UrlBuilder.
 */
package com.telbelia.mpos.api.url;

import android.content.Intent;
import android.net.Uri;

class BailIntentFactory implements Bailable {

    private final Uri uri;
    private final UrlParamSet config;

    BailIntentFactory(Uri uri, UrlParamSet config) {
        this.uri = uri;
        this.config = config;
    }

    /**
     * A missing parameter, or any exception while reading or parsing it, ends in ImpossibleToBail,
     * so callers only have to handle one failure type.
     */
    private Uri extractBackUrl() throws ImpossibleToBail {
        try {
            String backUrl = uri.getQueryParameter(config.getBackUrlParam());
            if (backUrl != null) {
                return Uri.parse(backUrl);
            }
        } catch (Exception e) {
            // nothing to do here
        }
        throw new ImpossibleToBail();
    }

    private Uri buildReturnUri(Uri backUrl) {
        UrlBuilder builder = new UrlBuilder(backUrl, config);
        builder.appendDefaultMandatory();
        return builder.buildValidUri();
    }

    @Override
    public Intent buildReturnIntent(boolean ignored) throws ImpossibleToBail {
        Uri backUrl = extractBackUrl();
        Uri finalUrl = buildReturnUri(backUrl);
        return new Intent(Intent.ACTION_VIEW, finalUrl);
    }

}
