/*
 * Resolves an item's VAT rate to a stored VatItem by value. A rate with no match is created and
 * saved first, and a null rate gives the default VAT item.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.model.inventory.VatItem;

import java.math.BigDecimal;

class VatRateConverter extends Converter<DecimalNumber, VatItem> {

    VatRateConverter(Context context) {
        super(context);
        vatRateDao = new VatItemProvider(context);
        decimalConverter = new DecimalConverter(context);
    }

    public VatItem convert(DecimalNumber decimalNumber) throws CloudException {
        if (decimalNumber == null) {
            return VatItem.DEFAULT;
        }

        // Both the lookup and any new row use the two-place rounded value.
        BigDecimal vatRateValue = decimalConverter.convert(decimalNumber);
        VatItem vatItem = vatRateDao.findByValue(vatRateValue);
        if (vatItem == null) {
            // Items created here get no index, unlike the ones VatSynchronizer creates from the
            // configuration.
            vatItem = new VatItem();
            vatItem.setValue(vatRateValue);
            vatItem.setTimestamp(System.currentTimeMillis());
            vatRateDao.create(vatItem);
        }
        return vatItem;
    }

    private final VatItemProvider vatRateDao;
    private final DecimalConverter decimalConverter;
}
