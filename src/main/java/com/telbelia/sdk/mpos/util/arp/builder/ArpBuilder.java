package com.telbelia.sdk.mpos.util.arp.builder;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ArpBuilder {

    private final List<ArpFid> fids = new ArrayList<ArpFid>();

    protected ArpBuilder(ArpFid fid) {
        fids.add(fid);
    }

    /**
     * Sometimes FID has more indexes - this method will add current fid to the list of all fids in the message
     */
    public ArpBuilder addIndexedFid(FidEnum fidEnum, int subFid, int subSubFid, String value) {
        if (!(ArpUtils.isPrintableOrZero(subFid)) || !ArpUtils.isPrintable(subSubFid) || CommonUtils.isEmpty(value)) {
            return this;
        }

        ArpFid fid = new ArpFid(fidEnum.getCode(), subFid, subSubFid).setValue(value);
        fids.add(fid);
        return this;
    }

    /**
     * Numeric FID has only index. The index is specified by <tt>subFid</tt> argument.
     * Empty values are ignored.
     */
    public ArpBuilder addNumericFid(FidEnum fidEnum, int subFid, String value) {
        if (!ArpUtils.isPrintable(subFid) || CommonUtils.isEmpty(value)) {
            return this;
        }

        ArpFid fid = new ArpFid(fidEnum.getCode(), subFid).setValue(value);
        fids.add(fid);
        return this;
    }

    public ArpBuilder addIntegerFid(FidEnum fidEnum, Integer value) {
        if (value != null) {
            addFid(fidEnum, String.valueOf(value));
        }
        return this;
    }

    /**
     * Adds fid to the internal list to be built to the Arp Message.
     * Ignores empty values.
     */
    public ArpBuilder addFid(FidEnum fidEnum, String value) {
        if (!CommonUtils.isEmpty(value)) {
            ArpFid fid = new ArpFid(fidEnum).setValue(value);
            fids.add(fid);
        }

        return this;
    }

    protected List<ArpFid> getFids() {
        Collections.sort(fids);
        return Collections.unmodifiableList(fids);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ArpBuilder{");
        sb.append("fids=").append(fids);
        sb.append('}');
        return sb.toString();
    }
}
