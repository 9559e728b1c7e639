package com.telbelia.sdk.mpos.model.arp.fid;

import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

/**
 * FID for event responses. Its value is the event code it answers.
 */
public class EmptyFid extends ArpFid {

    public EmptyFid(int code) {
        super(FidEnum.e);
        setValue(ArpUtils.filterPrintable(code));
    }
}
