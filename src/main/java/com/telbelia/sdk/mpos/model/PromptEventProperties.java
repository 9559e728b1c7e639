package com.telbelia.sdk.mpos.model;

import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;

/**
 * Internal data holder for additional prompt properties,
 * such as the confirmation type and the menu items being requested.
 */
public class PromptEventProperties {

    /**
     * Confirmation type; required to build a confirmation request.
     */
    public XPayConfirmationType confirmationType;

    /**
     * Menu items being requested
     */
    public String menuItems;

    /**
     * Progress message.
     */
    public String progressMessage;

    public boolean hasConfirmationType() {
        return confirmationType != null;
    }

    /**
     * Builds the request from the confirmation type and progress message. Throws
     * IllegalStateException when confirmationType is null, so check hasConfirmationType first.
     */
    public XPayConfirmationRequest toConfirmationRequest() {
        if (!hasConfirmationType())
            throw new IllegalStateException("Cannot create ConfirmationRequest. Unknown confirmationType.");
        return new XPayConfirmationRequest(confirmationType, progressMessage);
    }

    /**
     * True only when a progress message is present and menuItems equals "0D" ignoring case. A null
     * menuItems gives false.
     */
    public boolean hasZeroDigitMenu() {
        return progressMessage != null && "0D".equalsIgnoreCase(menuItems);
    }

    @Override
    public String toString() {
        return "PromptEventProperties{" +
                "progressMessage='" + progressMessage + '\'' +
                ", menuItems='" + menuItems + '\'' +
                ", confirmationType=" + confirmationType +
                '}';
    }
}
