/*
 * Carries one input request from the terminal: the prompt to show, the expected format, and
 * optional length bounds. Every field is final and set once by the constructor.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayInputFormat;
import com.telbelia.sdk.mpos.bus.BusEvent;

/**
 * The terminal asks the app to enter a value; the app answers with an InputResponse.
 */
public class InputRequest implements BusEvent {

    public final String prompt;
    public final XPayInputFormat format;
    /**
     * minLength and maxLength are boxed Integers, so either may be null, and toString then prints
     * null for it.
     */
    public final Integer minLength;
    public final Integer maxLength;

    public InputRequest(String prompt, XPayInputFormat format, Integer minLength, Integer maxLength) {
        this.prompt = prompt;
        this.format = format;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Override
    public String toString() {
        return "InputRequest{prompt='" + prompt + "', format=" + format + ", minLength=" + minLength + ", maxLength=" + maxLength + '}';
    }
}
