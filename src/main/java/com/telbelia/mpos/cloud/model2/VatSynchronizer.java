/*
 * Stores the VAT payer flag in preferences and adds a local VatItem, indexed by the cloud code,
 * for each cloud VAT rate whose value is not yet stored. clear deletes all VAT items.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.ConfigurationVatRate;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

class VatSynchronizer extends SyncStep<Configuration> {

    VatSynchronizer(Context context) {
        super(context);
        vatRateDao = new VatItemProvider(context);
        decimalConverter = new DecimalConverter(context);
    }

    @Override
    void clear() {
        vatRateDao.deleteAll();
    }

    public void synchronize(Configuration configuration) throws CloudException {
        // The flag is set before the loop, so it stays changed even if a rate fails; clear does
        // not reset it.
        AppPreferences.getInstance().setVatTaxpayer(configuration.getVatPayer());
        for (ConfigurationVatRate vat : configuration.getVats()) {
            BigDecimal vatValue = decimalConverter.convert(vat.getRate());
            // Rates are matched by rounded value, so two cloud entries with the same rate give one
            // item with the first entry's code, and an existing item keeps its own index.
            VatItem vatItem = vatRateDao.findByValue(vatValue);
            if (vatItem == null) {
                vatItem = new VatItem();
                vatItem.setIndex(vat.getCode());
                vatItem.setTimestamp(System.currentTimeMillis());
                vatItem.setValue(vatValue);
                vatRateDao.create(vatItem);
            }
        }
    }

    private VatItemProvider vatRateDao;

    private DecimalConverter decimalConverter;

    private static final String tag = Log2.shortTagOf(VatSynchronizer.class);
}
