/*
 * Copies cloud merchant data into the single stored shop record and the app preferences: company
 * and branch details, tax ids, country, receipt header and footer lines, and the receipt logo.
 * Both synchronize and clear load the first shop record, change it in memory and write it back
 * with one update at the end. A logo is registered in the receipt logo table, and its image is
 * fetched by a started service into a file derived from the logo id.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.MerchantConfiguration;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.exception.CloudDatabaseException;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.util.StringUtils;

import java.io.File;
import java.sql.SQLException;

class MerchantSynchronizer extends SyncStep<ConfigurationSynchronizer.MerchantInfo> {

    MerchantSynchronizer(Context context) {
        super(context);
        receiptConfigurationDao = new ShopItemProvider(context);
        receiptDao = new ReceiptLogoProvider(context);
        settings = AppPreferences.getInstance();
    }

    private void fillHeader(final ShopItem configuration, String header) {
        configuration.clearTopLines();
        if (!StringUtils.isEmpty(header)) {
            int i = 0;
            for (String s : header.split("\n")) {
                configuration.setTopLine(i, s);
                i++;
            }
        }
    }

    private void saveLogo(String logoId) throws CloudException {
        // The logo flag follows whether an id is present, so an empty id turns the receipt logo
        // off and leaves the logo table unchanged.
        settings.setCashReceiptLogo(!StringUtils.isEmpty(logoId));
        if (!StringUtils.isEmpty(logoId)) {
            File destination = PhotoUtils.getCloudReceiptLogoFile(context, logoId);
            String receiptLogoFullPath = destination.getAbsolutePath();
            try {
                // Lookup uses the path derived from the logo id: a known logo only gets a fresh
                // timestamp, and a new one is inserted.
                ReceiptLogo currentLogo = receiptDao.findByBitmapPath(new File(receiptLogoFullPath));
                if (currentLogo == null) {
                    currentLogo = new ReceiptLogo();
                    currentLogo.setLogoId(logoId);
                    currentLogo.setBitmapPath(receiptLogoFullPath);
                    currentLogo.setTimestamp(System.currentTimeMillis());
                    receiptDao.insert(currentLogo);
                } else {
                    currentLogo.setTimestamp(System.currentTimeMillis());
                    receiptDao.update(currentLogo);
                }
            } catch (SQLException cause) {
                // Wrapping the database error lets ConfigurationSynchronizer's catch handle it and
                // clear local data.
                throw new CloudDatabaseException(cause);
            }
            // The download starts after the row is stored, on every sync, even when the row
            // already existed.
            context.startService(CloudSynchronizationService.createGetImageIntent(context, logoId, destination));
        }
    }

    /**
     * Same splitting as the header, applied to the bottom lines; split drops trailing empty
     * strings, so "A\n" gives one line.
     */
    private void fillFooter(ShopItem configuration, String footer) {
        configuration.clearBottomLines();
        if (!StringUtils.isEmpty(footer)) {
            int i = 0;
            for (String s : footer.split("\n")) {
                configuration.setBottomLine(i, s);
                i++;
            }
        }
    }

    @Override
    void clear() {
        // Company name and country are kept, and the logo row and its file remain; only the logo
        // flag is switched off.
        final ShopItem configuration = receiptConfigurationDao.getFirst();
        configuration.setBranchName(null);
        configuration.setBranchId(null);
        configuration.setCity(null);
        configuration.setStreet(null);
        configuration.setZipCode(null);

        settings.setCompanyIco(null);
        settings.setCompanyDic(null);

        fillHeader(configuration, null);
        fillFooter(configuration, null);
        settings.setCashReceiptLogo(false);

        receiptConfigurationDao.update(configuration);
    }

    public void synchronize(ConfigurationSynchronizer.MerchantInfo merchantInfo) throws CloudException {
        final ShopItem configuration = receiptConfigurationDao.getFirst();

        final MerchantConfiguration merchantConfiguration = merchantInfo.getMerchantConfiguration();
        configuration.setCompanyName(merchantConfiguration.getCompanyName());
        configuration.setBranchName(merchantConfiguration.getBranchName());
        configuration.setCity(merchantConfiguration.getCity());
        configuration.setBranchId(merchantInfo.getBranchId());
        configuration.setStreet(merchantConfiguration.getStreet());
        configuration.setZipCode(merchantConfiguration.getZip());

        settings.setCompanyIco(merchantConfiguration.getIco());
        settings.setCompanyDic(merchantConfiguration.getVatId());
        settings.setCompanyCountry(CountryEnum.fromIsoAlpha3(merchantConfiguration.getCountry()));

        // Without a receipt configuration, the existing header, footer and logo settings are kept.
        if (merchantConfiguration.getReceiptConfiguration() != null) {
            fillHeader(configuration, merchantConfiguration.getReceiptConfiguration().getHeader());
            fillFooter(configuration, merchantConfiguration.getReceiptConfiguration().getFooter());
            saveLogo(merchantConfiguration.getReceiptConfiguration().getLogoId());
        }

        receiptConfigurationDao.update(configuration);
    }

    private final ShopItemProvider receiptConfigurationDao;

    private final ReceiptLogoProvider receiptDao;

    private final AppPreferences settings;

}
