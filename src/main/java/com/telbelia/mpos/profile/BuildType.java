/*
 * Maps each build type to the default PMG environment and the default device API, Masterpass and
 * merchant portal endpoints it starts with.
 */
package com.telbelia.mpos.profile;

import com.telbelia.mpos.util.DeviceApiEndpoint;
import com.telbelia.mpos.util.MasterpassEndpoint;
import com.telbelia.mpos.util.MerchantPortalEndpoint;
import com.telbelia.mpos.util.PmgEnvironment;

public enum BuildType {
    /**
     * DEBUG shares UAT_TEST's PMG environment and device API endpoint but uses the DEV Masterpass
     * and merchant portal endpoints.
     */
    DEBUG(PmgEnvironment.UAT_TEST, DeviceApiEndpoint.UAT_TEST, MasterpassEndpoint.DEV, MerchantPortalEndpoint.DEV),
    UAT_TEST(PmgEnvironment.UAT_TEST, DeviceApiEndpoint.UAT_TEST, MasterpassEndpoint.UAT, MerchantPortalEndpoint.UAT),
    PRODUCTION(PmgEnvironment.PRODUCTION, DeviceApiEndpoint.PRODUCTION, MasterpassEndpoint.PRODUCTION, MerchantPortalEndpoint.PRODUCTION);

    public final PmgEnvironment defaultPmgEnvironment;
    public final DeviceApiEndpoint defaultDeviceApiEndpoint;
    public final MasterpassEndpoint defaultMasterPassEndpoint;
    public final MerchantPortalEndpoint defaultMerchantPortalEndpoint;

    /**
     * Stores the four defaults as public final fields, read straight from the constant.
     */
    BuildType(PmgEnvironment pmgEnvironment, DeviceApiEndpoint deviceApiEndpoint, MasterpassEndpoint masterPassEndpoint, MerchantPortalEndpoint merchantPortalEndpoint) {
        this.defaultPmgEnvironment = pmgEnvironment;
        this.defaultDeviceApiEndpoint = deviceApiEndpoint;
        this.defaultMasterPassEndpoint = masterPassEndpoint;
        this.defaultMerchantPortalEndpoint = merchantPortalEndpoint;
    }
}
