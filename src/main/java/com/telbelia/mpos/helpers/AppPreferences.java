/*
 * Wraps the app-wide SharedPreferences in typed getters and setters for mPOS settings: payment
 * method switches, host and backend endpoints, printer and external terminal setup, company data,
 * receipt options and small histories. The preferences are fetched from SmartPosApp on every call,
 * so this lazily created singleton keeps no settings of its own. Each setter opens its own editor
 * and commits with apply, which updates the in-memory values at once and writes to disk in the
 * background. Many getters fall back to build-profile or resource defaults when nothing is stored,
 * and resource feature flags can override stored values. Structured values are encoded as strings
 * and parsed back on read: enum names or ordinals, semicolon-joined lists, string sets, and JSON
 * objects and arrays.
 */
package com.telbelia.mpos.helpers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.WritePermissionAskingStatus;
import com.telbelia.mpos.model.CheckoutSortVariant;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.TerminalRequestTime;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.printing.CodePageTable;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import securetrading.mpos.trust.R;

public class AppPreferences {

    /**
     * Log tag shared by every debug, verbose and error call in this class.
     */
    private static final String TAG = Log2.tagOf(AppPreferences.class);

    // SharedPreferences keys
    private static final String ACTION_BAR_COLOR_PREF = "prefActionBarBColor";
    private static final String ACTION_BAR_TITLE_PREF = "prefActionBarTitle";

    private static final String BACKEND_TASK_INTERVAL_PREFIX = "prefBackendTaskInterval";
    private static final String BACKEND_TASK_LAST_SUCCESS_PREF = "prefBackendTaskLastSuccess";
    private static final String LAST_DEVICE_API_REQUEST_APP_VERSION = "prefBackendTaskLastVersion";

    private static final String DEVICE_FLASH_STATE_PREF = "device_has_flash";
    private static final String LAST_USED_VAT = "last_used_vat";
    private static final String CONTACTS_PROFILE_NAME = "contacts_profile_name";
    private static final String CAMERA_DELAY_VALUE = "camera_delay_value";
    /**
     * Key of the semicolon-joined payment button order; saved orders are found only under this
     * exact string, including its trailing space.
     */
    private static final String PAYMENT_BUTTONS_ORDER_PREF = "paymentButtonsOrder ";
    private static final String PAYMENT_DESCRIPTION_HISTORY = "payment_description_history";
    private static final String ACTIVATE_CASH_PREF = "prefCashIsActivated";
    private static final String RECEIPT_HEADER_CHANGED_BY_USER = "receipt_header_changed_by_user";
    private static final String RECEIPT_FOOTER_CHANGED_BY_USER = "receipt_footer_changed_by_user";
    /**
     * Never used alone: each currency gets its own key, this prefix followed by
     * currency.toString(), so nominals for different currencies are kept apart.
     */
    private static final String USER_DEFINED_NOMINALS_PREFIX = "user_defined_nominals_";
    private static final String HOST_ADDRESS_PREF = "prefHostAddress";
    private static final String PMG_ENVIRONMENT_PREF = "prefPmgEnvironment";
    private static final String HOST_PORT_PREF = "prefHostPort";
    private static final String HOST_ADDRESS_BACKUP_PREF = "prefHostAddressBackup";
    private static final String HOST_SSL_PREF = "prefHostSsl";
    private static final String PREF_USE_DISCOUNT = "prefUseDiscount";

    private static final String CHECKOUT_APPEARANCE_PREF = "prefCheckoutSort";

    private static final String DEVICE_API_URL_PREF = "prefDeviceApiUrlA";

    private static final String ENABLE_GA_PREF = "prefGoogleAnalyticsCollectData";
    private static final String ACTIVATE_CARDS_PREF = "prefCardsIsActivated";
    private static final String ACTIVATE_MCM_PREF = "prefMcmIsActivated";
    private static final String ACTIVATE_MCM_SERVICE = "mcmServiceActive";
    private static final String PREF_PREFIX_LENGTH = "prefVariableSymbolMinLength";
    private static final String PREFIX_LENGTH_MAX = "prefVariableSymbolMaxLength";
    private static final String APP_BLOCKED_BY_PREF = "prefSmartPosIsBlocked";
    private static final String APP_OUT_OF_DATE_PREF = "prefSmartPosOutOfDate";
    private static final String TERMINAL_PAYMENT_APPLICATION_VERSION = "terminal_payment_application_version";
    private static final String TERMINAL_OPERATING_SYSTEM_VERSION = "terminal_operating_system_version";
    private static final String TERMINAL_PRINTER_AVAILABLE = "terminal_printer_available";

    private static final String OLD_APP_VERSION_CODE_PREF = "old_app_version_code";

    private static final String WIZARD_REQUIRED_PREF = "is_wizard_required";
    private static final String COMPANY_COUNTRY_PREF = "company_country";
    private static final String COMPANY_IS_VAT_TAXPAYER_PREF = "is_vat_taxpayer";
    private static final String COMPANY_IDENTIFICATION_NUMBER_PREF = "company_ico";
    private static final String COMPANY_VAT_PREF = "company_dic";
    private static final String LOGO_PREF = "receipt_logo";
    private static final String BRAND_LOGO_PREF = "brand_logo";

    private static final String WRITE_PERMISSION_STATUS_PREF = "writeExternalStoragePermissionStatus";

    private static final String CURRENT_MERCHANT_PREF = "currentMerchant";

    /**
     * A single key holds one JSON object that maps each terminal key to its last request time,
     * rather than one preference per terminal.
     */
    private static final String TERMINAL_INFORMATION_TIMES_PREF = "prefTerminalInformationTimesList";

    /**
     * Holds the terminal ID that saveActiveExternalDevice writes together with the external device
     * type.
     */
    private static final String CASHLESS_EXTERNAL_DEVICE_FIELD = "prefTerminalIdOfActiveExternalDevice";
    private static final String EXTERNAL_PRINTER_MANUFACTURER_CODE_FIELD = "prefExternalPrinterManufacturer";
    private static final String EXTERNAL_PRINTER_CODE_PAGE_FIELD = "prefExternalPrinterCodePage";
    private static final String ICMP_ACTIVATION_DATE_PREF = "prefIcmpActivationDate";
    private static final String ICMP_ACTIVATED_DEVICE_ADDRESS_PREF = "prefIcmpActivatedDeviceAddress";
    private static final String EXTERNAL_DEVICE_TYPE_PREF = "externalDeviceTypePref";

    private static final String CLOSE_BATCH_INTERVAL_NOTIFICATIONS_PREF = "prefCloseBatchNotifyInterval";
    private static final String CLOSE_BATCH_SYSTEM_NOTIFICATION_ENABLED_PREF = "prefCloseBatchSystemNotificationEnabled";
    private static final String PRINTING_ALLOWED_PREF = "prefPrintingAllowed";

    private static final String ICMP_ENABLED_PREF = "prefIcmpEnabled";

    private static final String DO_UPDATE_FOR_CLOSE_BATCH = "prefCloseBatchTerminalUpdate";

    private static final String EXTERNAL_PRINTER_NAME_FIELD = "prefExternalPrinterName";
    private static final String EXTERNAL_PRINTER_ADDRESS_FIELD = "prefExternalPrinterAddress";
    private static final String UNSUPPORTED_ANDROID_VERSION_DIALOG_SHOW = "unsupported_android_version_dialog_show";

    private static final String PREF_USE_VARIABLE_SYMBOL = "prefUseVariableSymbol";

    /**
     * The object handed out by getInstance; it has no fields of its own, so all data lives in the
     * shared preferences, not in this object.
     */
    private static AppPreferences instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }

        return instance;
    }

    public void setWizardRequired(boolean value) {
        getPreferences().edit().putBoolean(WIZARD_REQUIRED_PREF, value).apply();
    }

    public void setCompanyIco(String ico) {
        getPreferences().edit().putString(COMPANY_IDENTIFICATION_NUMBER_PREF, ico).apply();
    }

    public void setCompanyDic(String dic) {
        getPreferences().edit().putString(COMPANY_VAT_PREF, dic).apply();
    }

    /**
     * Sets the iCMP flag, then records the current time in milliseconds since the epoch under a
     * separate key; the two values are written by two separate apply calls, not by one editor.
     */
    public void activateIcmp() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean(ICMP_ENABLED_PREF, true).apply();
        Log2.debug(TAG, "Setting iCMP activated");

        saveIcmpActivationDate(preferences);
    }

    public void setPrintingAllowed(boolean status) {
        getPreferences().edit().putBoolean(PRINTING_ALLOWED_PREF, status).apply();
        Log2.debugFormat(TAG, "Saving HW printing allowed '%b'", status);
    }

    /**
     * Defaults to false, so printing stays off until setPrintingAllowed(true) is called;
     * isPrinterConfigured depends on this value.
     */
    public boolean isPrintingAllowed() {
        return getPreferences().getBoolean(PRINTING_ALLOWED_PREF, false);
    }

    // printing is usable only when allowed and a printer is fully configured
    public boolean isPrinterConfigured() {
        return isPrintingAllowed() && !StringUtils.isEmpty(getPrinterName()) && !StringUtils.isEmpty(getPrinterAddress())
                && getPrinterManufacturer() != null;
    }

    public void setPrinterName(String printerName) {
        getPreferences().edit().putString(EXTERNAL_PRINTER_NAME_FIELD, printerName).apply();
        Log2.debugFormat(TAG, "Saving HW printer name '%s'", printerName);
    }

    public void setPrinterAddress(String printerAddress) {
        getPreferences().edit().putString(EXTERNAL_PRINTER_ADDRESS_FIELD, printerAddress).apply();
        Log2.debugFormat(TAG, "Saving HW printer address '%s'", printerAddress);
    }

    /**
     * Stores the enum ordinal, not the name, so reordering or inserting Manufacturer constants
     * changes which manufacturer a saved value maps to; manufacturer must not be null, because
     * ordinal() is called on it.
     */
    public void setPrinterManufacturer(Manufacturer manufacturer) {
        getPreferences().edit().putInt(EXTERNAL_PRINTER_MANUFACTURER_CODE_FIELD, manufacturer.ordinal()).apply();
        Log2.debugFormat(TAG, "Saving HW printer manufacturer '%d'", manufacturer.ordinal());
    }

    /**
     * A missing or empty stored title falls back to the app_long_name string resource, so callers
     * get a non-empty title whenever that resource is non-empty.
     */
    public String getActionBarTitle() {
        SharedPreferences preferences = getPreferences();
        String value = preferences.getString(ACTION_BAR_TITLE_PREF, "");
        if (StringUtils.isEmpty(value)) {
            Resources resources = SmartPosApp.getContext().getResources();
            value = resources.getString(R.string.app_long_name);
        }
        return value;
    }

    public void setContactsProfileName(String profileName) {
        getPreferences().edit().putString(CONTACTS_PROFILE_NAME, profileName).apply();
        Log2.debug(TAG, String.format("Setting '%s' to '%s'", CONTACTS_PROFILE_NAME, profileName));
    }

    public String getContactsProfileName() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(CONTACTS_PROFILE_NAME, null);
    }

    /**
     * When no colour is stored, the action_bar_background colour resource is resolved through
     * ContextCompat on each call.
     */
    public int getActionBarColor() {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt(ACTION_BAR_COLOR_PREF,
                androidx.core.content.ContextCompat.getColor(SmartPosApp.getContext(), R.color.action_bar_background));
    }

    public String getActiveExternalDeviceTerminalId() {
        return getPreferences().getString(CASHLESS_EXTERNAL_DEVICE_FIELD, null);
    }

    /**
     * Writes the terminal ID and the device type through one editor, so both take effect in a
     * single apply; a null device type stores null, which SharedPreferences treats as removing the
     * key, and getExternalDeviceType then returns null.
     */
    public void saveActiveExternalDevice(String cashlessTerminalId, XPayExternalDevice deviceType) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(CASHLESS_EXTERNAL_DEVICE_FIELD, cashlessTerminalId);
        putExternalDevice(editor, deviceType);
        editor.apply();
        Log2.debugFormat(TAG, "Saving new terminalID '%s' and device type '%s'", cashlessTerminalId, deviceType);
    }

    public void setPrinterCodePage(String printerCodePage) {
        getPreferences().edit().putString(EXTERNAL_PRINTER_CODE_PAGE_FIELD, printerCodePage).apply();
        Log2.debugFormat(TAG, "Saving HW printer code page '%s'", printerCodePage);
    }

    /**
     * Stores the enum constant's name, so getExternalDeviceType can restore it with valueOf.
     */
    private void putExternalDevice(SharedPreferences.Editor editor, XPayExternalDevice deviceType) {
        editor.putString(EXTERNAL_DEVICE_TYPE_PREF, (deviceType == null) ? null : deviceType.name());
    }

    /**
     * The timestamp comes from new Date().getTime(), which is milliseconds since the epoch;
     * activateIcmp calls this after setting the flag.
     */
    private void saveIcmpActivationDate(SharedPreferences preferences) {
        preferences.edit().putLong(ICMP_ACTIVATION_DATE_PREF, new Date().getTime()).apply();
    }

    public void setCurrentMerchant(String merchantName) {
        getPreferences().edit().putString(CURRENT_MERCHANT_PREF, merchantName).apply();
        Log2.debugFormat(TAG, "Setting merchant name to '%s'", merchantName);
    }

    /**
     * Returns an empty string, not null, when no merchant has been set.
     */
    public String getCurrentMerchant() {
        return getPreferences().getString(CURRENT_MERCHANT_PREF, "");
    }

    /**
     * True only when the stored type name is exactly "ICMP"; a missing value gives false.
     */
    public boolean isIcmpDeviceType() {
        SharedPreferences preferences = getPreferences();
        String externalTypeName = preferences.getString(EXTERNAL_DEVICE_TYPE_PREF, null);
        return externalTypeName != null && "ICMP".equals(externalTypeName);
    }

    /**
     * Returns null both when no type is stored and when the stored name is "ICMP", so a null
     * result alone does not tell these cases apart; isIcmpDeviceType answers the ICMP case. Any
     * other name goes through valueOf, which throws IllegalArgumentException if XPayExternalDevice
     * has no constant with that name.
     */
    public XPayExternalDevice getExternalDeviceType() {
        SharedPreferences preferences = getPreferences();
        String externalDeviceTypeName = preferences.getString(EXTERNAL_DEVICE_TYPE_PREF, null);
        if (externalDeviceTypeName == null) {
            return null;
        } else if ("ICMP".equals(externalDeviceTypeName)) {
            return null;
        } else {
            return XPayExternalDevice.valueOf(externalDeviceTypeName);
        }
    }

    /**
     * Falls back to the first IP of the build profile's default PMG environment when no address is
     * stored.
     */
    public String getHostAddress() {
        return getPreferences().getString(HOST_ADDRESS_PREF, SmartPosApp.getProfile().buildType.defaultPmgEnvironment.ips[0]);
    }

    public String getPmgEnvironmentName() {
        return getPreferences().getString(PMG_ENVIRONMENT_PREF, SmartPosApp.getProfile().buildType.defaultPmgEnvironment.name());
    }

    /**
     * The port is stored as a string and parsed on every read, e.g. "443" gives 443; a non-numeric
     * stored value makes Integer.parseInt throw NumberFormatException. When nothing is stored, the
     * default environment's port is turned into a string and parsed back.
     */
    public int getHostPort() {
        return Integer
                .parseInt(getPreferences().getString(HOST_PORT_PREF, String.valueOf(SmartPosApp.getProfile().buildType.defaultPmgEnvironment.port)));
    }

    /**
     * When nothing is stored, the backup defaults to the second IP of the default environment if
     * it has at least two, otherwise null; e.g. an ips array of length 1 gives null.
     */
    public String getHostAddressBackup() {
        return getPreferences().getString(HOST_ADDRESS_BACKUP_PREF,
                (SmartPosApp.getProfile().buildType.defaultPmgEnvironment.ips.length > 1) ? SmartPosApp.getProfile().buildType.defaultPmgEnvironment.ips[1] : null);
    }

    /**
     * When nothing is stored, TLS use follows the tls setting of the build profile's default
     * environment.
     */
    public boolean isHostSsl() {
        return getPreferences().getBoolean(HOST_SSL_PREF, SmartPosApp.getProfile().buildType.defaultPmgEnvironment.tls);
    }

    /**
     * Defaults to true when never stored; this class has no setter for this key.
     */
    public boolean isCloseBatchTerminalUpdate() {
        return getPreferences().getBoolean(DO_UPDATE_FOR_CLOSE_BATCH, true);
    }

    /**
     * Returns -1 whenever the feature_closebatch_notifications flag is off, whatever is stored.
     * Otherwise a stored string is parsed with Integer.parseInt, which throws on non-numeric text,
     * and a missing value uses the app_eft_close_batch_check_interval resource.
     */
    public int getCloseBatchNotifyInterval() {
        if (!SmartPosApp.getContext().getResources().getBoolean(R.bool.feature_closebatch_notifications)) {
            return (-1);
        }

        String setting = getPreferences().getString(CLOSE_BATCH_INTERVAL_NOTIFICATIONS_PREF, null);
        if (setting == null) {
            return SmartPosApp.getContext().getResources().getInteger(R.integer.app_eft_close_batch_check_interval);
        } else {
            return Integer.parseInt(setting);
        }
    }

    /**
     * When the close-batch notification feature flag is off, this returns false without reading
     * the preference; otherwise the stored value wins, with the
     * close_batch_system_notification_enabled_default resource as the fallback.
     */
    public boolean isCloseBatchSystemNotificationEnabled() {
        if (!SmartPosApp.getContext().getResources().getBoolean(R.bool.feature_closebatch_notifications)) {
            return false;
        }

        return getPreferences().getBoolean(CLOSE_BATCH_SYSTEM_NOTIFICATION_ENABLED_PREF,
                SmartPosApp.getContext().getResources().getBoolean(R.bool.close_batch_system_notification_enabled_default));
    }

    /**
     * Returns -1 when no state has been stored; setDeviceFlashState can store any int.
     */
    public int getDeviceFlashState() {
        return getPreferences().getInt(DEVICE_FLASH_STATE_PREF, -1);
    }

    public void setDeviceFlashState(int state) {
        getPreferences().edit().putInt(DEVICE_FLASH_STATE_PREF, state).apply();
        Log2.debug(TAG, "Setting 'device_has_flash' to " + state);
    }

    /**
     * Returns the uid that setLastUsedVat saved, not a VatItem, or an empty string when none was
     * saved.
     */
    public String getLastUsedVat() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(LAST_USED_VAT, "");
    }

    /**
     * Only the uid is persisted, so vat must not be null.
     */
    public void setLastUsedVat(VatItem vat) {
        getPreferences().edit().putString(LAST_USED_VAT, vat.getUid()).apply();
        Log2.debug(TAG, "Setting 'last_used_vat' to " + vat);
    }

    /**
     * Returns 1500 when no delay has been stored.
     */
    public long getCameraDelayValue() {
        SharedPreferences preferences = getPreferences();
        return preferences.getLong(CAMERA_DELAY_VALUE, 1500);
    }

    public void setCameraDelayValue(long value) {
        getPreferences().edit().putLong(CAMERA_DELAY_VALUE, value).apply();
        Log2.debug(TAG, "Setting '" + CAMERA_DELAY_VALUE + "' to '" + value + "'");
    }

    /**
     * Parses the "NAME;NAME;" text written by setPaymentButtonsOrder; String.split drops trailing
     * empty strings, so "A;B;" yields two entries. A missing or empty value gives an empty list,
     * not null, and an unknown name makes PaymentMethodEnum.valueOf throw
     * IllegalArgumentException, which is not caught here.
     */
    public List<PaymentMethodEnum> getPaymentButtonsOrder() {
        SharedPreferences preferences = getPreferences();
        List<PaymentMethodEnum> paymentButtonsOrder = new ArrayList<>();
        String order = preferences.getString(PAYMENT_BUTTONS_ORDER_PREF, null);
        if (order != null && order.length() > 0) {
            String[] split = order.split(";");
            for (String s : split) {
                paymentButtonsOrder.add(PaymentMethodEnum.valueOf(s));
            }
        }
        return paymentButtonsOrder;
    }

    /**
     * Every name, including the last, is followed by ';', so an empty list stores "" and the
     * getter reads that back as an empty list.
     */
    public void setPaymentButtonsOrder(List<PaymentMethodEnum> paymentButtonsOrder) {
        StringBuilder order = new StringBuilder();

        for (PaymentMethodEnum paymentButton : paymentButtonsOrder) {
            order.append(paymentButton.name()).append(";");
        }
        getPreferences().edit().putString(PAYMENT_BUTTONS_ORDER_PREF, order.toString()).apply();
        Log2.debug(TAG, "Setting payment buttons order {" + order + "}");
    }

    /**
     * Resource flags take precedence: with feature_cash_support off the result is false, with
     * force_cash on it is true. Only when neither applies does the stored flag decide, and that
     * flag defaults to false; setCashActivated writes it.
     */
    public boolean isCashPaymentEnabled() {
        Resources resources = SmartPosApp.getContext().getResources();
        if (!resources.getBoolean(R.bool.feature_cash_support)) {
            return false;
        } else if (resources.getBoolean(R.bool.force_cash)) {
            return true;
        }
        return getPreferences().getBoolean(ACTIVATE_CASH_PREF, false);
    }

    /**
     * The stored value is an enum name, and a missing value defaults to ALPHABET's name. Any
     * exception from valueOf, such as an unknown stored name like "X", is swallowed, and the
     * preset ALPHABET is returned.
     */
    public CheckoutSortVariant getCheckoutSortVariant() {
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        CheckoutSortVariant checkoutSortVariant = CheckoutSortVariant.ALPHABET;

        try {
            checkoutSortVariant = CheckoutSortVariant
                    .valueOf(preferences.getString(CHECKOUT_APPEARANCE_PREF, CheckoutSortVariant.ALPHABET.name()));
        } catch (Exception ignored) {
        }

        return checkoutSortVariant;
    }

    /**
     * Forwards the timeout straight to XPaySdk; nothing is written to the preferences.
     */
    public void setNextMessageTimeout(int timeout) {
        XPaySdk.getInstance().setNextMessageTimeout(timeout);
    }

    /**
     * Defaults to the first entry of the build profile's default device API endpoint IPs.
     */
    public String getDeviceApiUrl() {
        return getPreferences().getString(DEVICE_API_URL_PREF, SmartPosApp.getProfile().buildType.defaultDeviceApiEndpoint.deviceApiEndpointIps[0]);
    }

    /**
     * Returns 0 when no interval has been stored; the key constant is used as the whole key.
     */
    long getBackendTaskInterval() {
        return getPreferences().getLong(BACKEND_TASK_INTERVAL_PREFIX, 0);
    }

    void setBackendTaskInterval(long interval) {
        getPreferences().edit().putLong(BACKEND_TASK_INTERVAL_PREFIX, interval).apply();
    }

    /**
     * Checks only that the key exists, so an empty saved set still counts as user-defined; a null
     * currency gives false.
     */
    boolean hasUserDefinedNominals(XPayCurrency currency) {
        if (currency == null) {
            return false;
        }
        return getPreferences().contains(USER_DEFINED_NOMINALS_PREFIX + currency.toString());
    }

    /**
     * The nominals are saved as a string set, so their order is lost and equal strings collapse:
     * [100, 50, 50] is stored as {"100","50"}. toPlainString writes the value without exponent
     * notation, and getUserDefinedNominals parses that text back with new BigDecimal. A null
     * currency is ignored, and nominals must not be null.
     */
    public void saveUserDefinedNominals(XPayCurrency currency, List<BigDecimal> nominals) {
        if (currency == null) {
            return;
        }

        SharedPreferences preferences = getPreferences();
        Set<String> nominalsAsStringSet = new HashSet<>();
        for (BigDecimal bigDecimal : nominals) {
            nominalsAsStringSet.add(bigDecimal.toPlainString());
        }
        preferences.edit().putStringSet(USER_DEFINED_NOMINALS_PREFIX + currency.toString(), nominalsAsStringSet).apply();
    }

    /**
     * Reads the set back, parses each entry and sorts ascending by BigDecimal's natural order,
     * because the set keeps no order: {"100","50"} becomes [50, 100]. A missing key or a null
     * currency gives an empty array.
     */
    BigDecimal[] getUserDefinedNominals(XPayCurrency currency) {
        if (currency == null) {
            return new BigDecimal[0];
        }
        SharedPreferences preferences = getPreferences();
        List<BigDecimal> nominals = new ArrayList<>();
        // A single unparsable entry sends control to the catch block, which returns an empty array
        // and drops the valid entries too.
        try {
            Set<String> nominalsAsStringSet = preferences.getStringSet(USER_DEFINED_NOMINALS_PREFIX + currency.toString(), Collections.emptySet());
            for (String bigDecimal : nominalsAsStringSet) {
                nominals.add(new BigDecimal(bigDecimal));
            }
        } catch (Exception ex) {
            // stored values are unreadable
            return new BigDecimal[0];
        }

        Collections.sort(nominals);
        return nominals.toArray(new BigDecimal[nominals.size()]);
    }

    public void setBackendTaskLastSuccess(long time) {
        getPreferences().edit().putLong(BACKEND_TASK_LAST_SUCCESS_PREF, time).apply();
    }

    /**
     * Returns 0 when no successful run has been recorded.
     */
    long getBackendTaskLastSuccess() {
        return getPreferences().getLong(BACKEND_TASK_LAST_SUCCESS_PREF, 0);
    }

    /**
     * Returns -1 when no app version code has been recorded.
     */
    public int getBackendTaskLastVersion() {
        return getPreferences().getInt(LAST_DEVICE_API_REQUEST_APP_VERSION, -1);
    }

    public void setBackendTaskLastVersion(int lastVersion) {
        getPreferences().edit().putInt(LAST_DEVICE_API_REQUEST_APP_VERSION, lastVersion).apply();
        Log2.debugFormat(TAG, "Setting last DeviceAPI request app version code to '%d'", lastVersion);
    }

    /**
     * Fetched from SmartPosApp on every call; no reference is cached in this class.
     */
    private SharedPreferences getPreferences() {
        return SmartPosApp.getInstance().getPreferences();
    }

    /**
     * Stores the enum name; writePermissionStatus must not be null.
     */
    public void setWritePermissionStatus(WritePermissionAskingStatus writePermissionStatus) {
        getPreferences().edit().putString(WRITE_PERMISSION_STATUS_PREF, writePermissionStatus.name()).apply();
        Log2.debug(TAG, "Setting " + WRITE_PERMISSION_STATUS_PREF + " to " + writePermissionStatus);
    }

    /**
     * Defaults to NOT_ASKED_YET; a stored name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    public WritePermissionAskingStatus getWritePermissionStatus() {
        return WritePermissionAskingStatus.valueOf(
                getPreferences().getString(WRITE_PERMISSION_STATUS_PREF, WritePermissionAskingStatus.NOT_ASKED_YET.name()));
    }

    public void setGoogleAnalyticsEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(ENABLE_GA_PREF, enabled).apply();
    }

    /**
     * Writes only when the new country differs from the current one; the getCompanyCountry call
     * made here can itself rewrite an unknown stored name to OTHER. If country is null and the
     * previous country is not, country.name() throws NullPointerException.
     */
    public void setCompanyCountry(CountryEnum country) {
        String key = COMPANY_COUNTRY_PREF;
        CountryEnum previousCountry = getCompanyCountry();
        if (previousCountry != country) {
            getPreferences().edit().putString(key, country.name()).apply();
            Log2.debugFormat(TAG, "Setting company country from '%s' to '%s'", previousCountry, country);
        }
    }

    public void setVatTaxpayer(boolean isVatTaxPayer) {
        getPreferences().edit().putBoolean(COMPANY_IS_VAT_TAXPAYER_PREF, isVatTaxPayer).apply();
        Log2.debugFormat(TAG, "Setting merchant to be %s a VAT tax payer", isVatTaxPayer ? "" : "not");
    }

    public boolean isVatTaxpayer() {
        return getPreferences().getBoolean(COMPANY_IS_VAT_TAXPAYER_PREF, false);
    }

    public boolean isMcmActivated() {
        return getPreferences().getBoolean(ACTIVATE_MCM_PREF, false);
    }

    public void setMcmActivated(boolean status) {
        getPreferences().edit().putBoolean(ACTIVATE_MCM_PREF, status).apply();
        Log2.debug(TAG, "Setting MCMobile acceptance " + (status ? "allowed" : "disabled"));
    }

    public boolean isSmartPosBlocked() {
        return getPreferences().getBoolean(APP_BLOCKED_BY_PREF, false);
    }

    void setSmartPosBlocked(boolean status) {
        getPreferences().edit().putBoolean(APP_BLOCKED_BY_PREF, status).apply();
        Log2.debugFormat(TAG, "Setting mPOS %s", status ? "blocked" : "unblocked");
    }

    public boolean isCardsActivated() {
        return getPreferences().getBoolean(ACTIVATE_CARDS_PREF, false);
    }

    public void setCardsActivated(boolean status) {
        getPreferences().edit().putBoolean(ACTIVATE_CARDS_PREF, status).apply();
        Log2.debug(TAG, "Setting credit cards acceptance " + (status ? "allowed" : "disabled"));
    }

    public void setCashActivated(boolean status) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean(ACTIVATE_CASH_PREF, status).apply();
        Log2.debug(TAG, "Setting Cash payment method to be" + (status ? "" : " NOT") + " activated");
    }

    public void setMcmServiceActive(boolean status) {
        getPreferences().edit().putBoolean(ACTIVATE_MCM_SERVICE, status).apply();
    }

    public boolean isMcmServiceActive() {
        return getPreferences().getBoolean(ACTIVATE_MCM_SERVICE, false);
    }

    public boolean isIcmpEnabled() {
        return getPreferences().getBoolean(ICMP_ENABLED_PREF, false);
    }

    public void setIcmpDeviceAddress(String address) {
        getPreferences().edit().putString(ICMP_ACTIVATED_DEVICE_ADDRESS_PREF, address).apply();
    }

    public String getPrinterName() {
        return getPreferences().getString(EXTERNAL_PRINTER_NAME_FIELD, null);
    }

    public String getPrinterAddress() {
        return getPreferences().getString(EXTERNAL_PRINTER_ADDRESS_FIELD, null);
    }

    /**
     * -1 means nothing is stored, so the result is null. A code at or beyond the number of
     * Manufacturer constants falls back to index 0; e.g. with three constants, a stored 5 returns
     * values()[0].
     */
    public Manufacturer getPrinterManufacturer() {
        int manufacturerCode = getPreferences().getInt(EXTERNAL_PRINTER_MANUFACTURER_CODE_FIELD, -1);
        if (manufacturerCode == -1) {
            return null;
        }
        manufacturerCode = (manufacturerCode >= Manufacturer.values().length) ? 0 : manufacturerCode;
        return Manufacturer.values()[manufacturerCode];
    }

    /**
     * Uses the same "Czech/Slovak" default as getPrinterCodePage; CodePageTable turns the name
     * into a byte per manufacturer.
     */
    public HashMap<Manufacturer, Byte> getPrinterCodePageMap() {
        String codePageAsString = getPreferences().getString(EXTERNAL_PRINTER_CODE_PAGE_FIELD, "Czech/Slovak");
        return CodePageTable.getCodePageMap(codePageAsString);
    }

    public String getPrinterCodePage() {
        return getPreferences().getString(EXTERNAL_PRINTER_CODE_PAGE_FIELD, "Czech/Slovak");
    }

    public String getIcmpDeviceAddress() {
        return getPreferences().getString(ICMP_ACTIVATED_DEVICE_ADDRESS_PREF, null);
    }

    public boolean isSmartPosOutOfDate() {
        return getPreferences().getBoolean(APP_OUT_OF_DATE_PREF, false);
    }

    void setSmartPosOutOfDate(boolean status) {
        getPreferences().edit().putBoolean(APP_OUT_OF_DATE_PREF, status).apply();
        Log2.debugFormat(TAG, "Setting mPOS %s out-of-date", status ? "" : "not");
    }

    /**
     * Writes the fixed value 4300 whatever version is running; getOldAppVersionCode returns -1
     * until this has been called.
     */
    public void saveOldAppVersionCode() {
        getPreferences().edit().putInt(OLD_APP_VERSION_CODE_PREF, 4300).apply();
        Log2.verbose(TAG, "OLD_APP_VERSION_CODE_PREF 4300");
    }

    public int getOldAppVersionCode() {
        return getPreferences().getInt(OLD_APP_VERSION_CODE_PREF, -1);
    }

    public void setTerminalPaymentApplicationVersion(String version) {
        Log2.debug(TAG, "Setting terminal payment application version to '" + version + "'");
        getPreferences().edit().putString(TERMINAL_PAYMENT_APPLICATION_VERSION, version).apply();
    }

    public String getPaymentApplicationVersion() {
        return getPreferences().getString(TERMINAL_PAYMENT_APPLICATION_VERSION, null);
    }

    /**
     * A null argument is turned into false, because putBoolean takes a primitive; the log runs
     * before that check, so it can show null.
     */
    public void setTerminalPrinterAvailable(Boolean available) {
        Log2.debug(TAG, "Setting terminal printer available '" + available + "'");
        if (available == null) {
            available = false;
        }
        getPreferences().edit().putBoolean(TERMINAL_PRINTER_AVAILABLE, available).apply();
    }

    public boolean isTerminalPrinterAvailable() {
        return getPreferences().getBoolean(TERMINAL_PRINTER_AVAILABLE, false);
    }

    public void setTerminalOperatingSystemVersion(String version) {
        Log2.debug(TAG, "Setting terminal operation system version to '" + version + "'");
        getPreferences().edit().putString(TERMINAL_OPERATING_SYSTEM_VERSION, version).apply();
    }

    public String getTerminalOperatingSystemVersion() {
        return getPreferences().getString(TERMINAL_OPERATING_SYSTEM_VERSION, null);
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public boolean isUnsupportedAndroidVersionDialogShown() {
        return getPreferences().getBoolean(UNSUPPORTED_ANDROID_VERSION_DIALOG_SHOW, true);
    }

    public void setUnsupportedAndroidVersionDialogShown(boolean shown) {
        getPreferences().edit().putBoolean(UNSUPPORTED_ANDROID_VERSION_DIALOG_SHOW, shown).apply();
    }

    /**
     * Discount use defaults to true when nothing has been stored.
     */
    public boolean isUseDiscount() {
        return getPreferences().getBoolean(PREF_USE_DISCOUNT, true);
    }

    /**
     * When nothing is stored, the default comes from the profile's variableSymbolEnabled.
     */
    public boolean isVariableSymbolUsed() {
        return getPreferences().getBoolean(PREF_USE_VARIABLE_SYMBOL, SmartPosApp.getProfile().variableSymbolEnabled);
    }

    /**
     * The value is stored as a string, so both the stored text and the resource fallback, which is
     * turned into a string first, go through Integer.parseInt; non-numeric stored text throws
     * NumberFormatException.
     */
    public int getVariableSymbolMinLength() {
        // get min length from preferences, if not available then take min from xml
        return Integer.parseInt(getPreferences().getString(PREF_PREFIX_LENGTH,
                "" + SmartPosApp.getContext().getResources().getInteger(R.integer.app_min_variable_symbol_length)));
    }

    /**
     * Same parsing as the minimum: a non-numeric stored string throws NumberFormatException
     * instead of falling back.
     */
    public int getVariableSymbolMaxLength() {
        // get max length from preferences, if not available then take max from xml
        return Integer.parseInt(getPreferences().getString(PREFIX_LENGTH_MAX,
                "" + SmartPosApp.getContext().getResources().getInteger(R.integer.app_max_variable_symbol_length)));
    }

    public boolean isReceiptHeaderChangedByUser() {
        return getPreferences().getBoolean(RECEIPT_HEADER_CHANGED_BY_USER, false);
    }

    public void setReceiptHeaderChangedByUser(boolean value) {
        getPreferences().edit().putBoolean(RECEIPT_HEADER_CHANGED_BY_USER, value).apply();
    }

    public boolean isReceiptFooterChangedByUser() {
        return getPreferences().getBoolean(RECEIPT_FOOTER_CHANGED_BY_USER, false);
    }

    public void setReceiptFooterChangedByUser(boolean value) {
        getPreferences().edit().putBoolean(RECEIPT_FOOTER_CHANGED_BY_USER, value).apply();
    }

    public void setCashReceiptLogo(boolean value) {
        getPreferences().edit().putBoolean(LOGO_PREF, value).apply();
        Log2.debug(TAG, "Set cash receipt logo to '" + value + "'");
    }

    public boolean isReceiptLogo() {
        return getPreferences().getBoolean(LOGO_PREF, false);
    }

    /**
     * Turns the stored toString form back into a Uri; a missing value gives null.
     */
    public Uri getBrandLogo() {
        String uri = getPreferences().getString(BRAND_LOGO_PREF, null);
        return uri != null ? Uri.parse(uri) : null;
    }

    /**
     * A null Uri stores null, which removes the key, so getBrandLogo then returns null.
     */
    public void setBrandLogo(Uri brandLogo) {
        String uri = brandLogo != null ? brandLogo.toString() : null;
        getPreferences().edit().putString(BRAND_LOGO_PREF, uri).apply();
        Log2.debug(TAG, "Saving brand logo uri: '" + brandLogo + "'");
    }

    /**
     * The wizard flag defaults to true. While it is set, the wizard is needed only when no payment
     * path is ready: the MCM service is inactive and cards and iCMP are not both enabled. E.g.
     * cards on, iCMP off and MCM off gives true, while an active MCM service gives false.
     */
    public boolean isWizardNeeded() {
        boolean mWizardRequired = getPreferences().getBoolean(WIZARD_REQUIRED_PREF, true);
        if (!mWizardRequired) {
            return false;
        }
        boolean noPaymentOptionWasChosen = !isMcmServiceActive() && (!isCardsActivated() || !isIcmpEnabled());
        Log2.verbose(TAG, String.format("Wizard is required, Lets check whether no payment method is enabled: %s",
                noPaymentOptionWasChosen ? "MCM and Cards are both disabled"
                        : "There is at least one enabled payment method"));
        return noPaymentOptionWasChosen;
    }

    public String getCompanyIco() {
        return getPreferences().getString(COMPANY_IDENTIFICATION_NUMBER_PREF, null);
    }

    public String getCompanyDic() {
        return getPreferences().getString(COMPANY_VAT_PREF, null);
    }

    /**
     * The default name comes from the wizard_country string resource, and an empty value gives
     * null. An unknown name is logged, OTHER is saved in its place and returned, so later reads
     * parse without error.
     */
    public CountryEnum getCompanyCountry() {
        SmartPosApp app = SmartPosApp.getInstance();
        String country = getPreferences().getString(COMPANY_COUNTRY_PREF, app.getString(R.string.wizard_country));

        try {
            return StringUtils.isEmpty(country) ? null : CountryEnum.valueOf(country);
        } catch (IllegalArgumentException e) {
            Log2.error(TAG, "No country for name '" + country + "', changing to " + CountryEnum.OTHER);
            getPreferences().edit().putString(COMPANY_COUNTRY_PREF, CountryEnum.OTHER.name()).apply();
            return CountryEnum.OTHER;
        }
    }

    /**
     * Loads the existing JSON map; an empty or unparsable value starts a new object, which drops
     * the saved entries for every other key. A new TerminalRequestTime is then put under key, and
     * the whole object is written back.
     */
    public void setTerminalInformationTime(String key) {
        SharedPreferences preferences = getPreferences();

        JSONObject jsonObjectRequestTimes = null;
        String json = preferences.getString(TERMINAL_INFORMATION_TIMES_PREF, "");
        if (json.isEmpty()) {
            jsonObjectRequestTimes = new JSONObject();
        } else {
            try {
                jsonObjectRequestTimes = new JSONObject(json);
            } catch (JSONException e) {
                Log2.verbose(TAG, "Cannot recover JSONObject of TerminalInformationRequestTimes from '" + json
                        + "'. " +
                        "Creating new object", e);
                jsonObjectRequestTimes = new JSONObject();
            }
        }
        try {
            TerminalRequestTime requestTime = new TerminalRequestTime();
            jsonObjectRequestTimes.put(key, requestTime);
            preferences.edit().putString(TERMINAL_INFORMATION_TIMES_PREF, jsonObjectRequestTimes.toString()).apply();
            Log2.debug(TAG, "Setting LastTerminalInfo time for '" + key + "' to " + requestTime);
        } catch (JSONException e) {
            Log2.error(TAG, "Unable to save TerminalInformationRequestTime for terminal '" + key + "'");
        }
    }

    /**
     * Returns null when nothing is stored, when the JSON cannot be parsed, or when key has no
     * entry, since optString gives "" for a missing key. Otherwise the stored string goes to the
     * TerminalRequestTime constructor.
     */
    public TerminalRequestTime getTerminalInformationTime(String key) {
        SharedPreferences preferences = getPreferences();

        String json = preferences.getString(TERMINAL_INFORMATION_TIMES_PREF, "");
        if (json.isEmpty()) {
            return null;
        }

        try {
            JSONObject jsonObjectRequestTimes = new JSONObject(json);
            String optString = jsonObjectRequestTimes.optString(key);
            if (StringUtils.isEmpty(optString)) {
                return null;
            } else {
                return new TerminalRequestTime(optString);
            }
        } catch (JSONException e) {
            Log2.verbose(TAG, "Cannot create JSONObject from '" + json + '\'', e);
            return null;
        }
    }

    /**
     * A missing, empty or unparsable value gives a new empty ArrayList; the mutable list lets
     * addPaymentDescription remove and insert entries.
     */
    public ArrayList<String> getPaymentDescriptionHistory() {
        SharedPreferences preferences = getPreferences();

        String value = preferences.getString(PAYMENT_DESCRIPTION_HISTORY, "");
        if (StringUtils.isEmpty(value)) {
            Log2.verbose(TAG, "Saved value of PAYMENT_DESCRIPTION_HISTORY is empty. Returning empty list.");
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(value);
            ArrayList<String> resultList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                resultList.add(jsonArray.getString(i));
            }
            return resultList;
        } catch (JSONException e) {
            Log2.verbose(TAG, "An exception thrown when parsing payment history from settings. Saved value '" + value + "'. " +
                    "Returning empty list.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Stores the list as JSON array text in its given order; getPaymentDescriptionHistory reads it
     * back in that same order.
     */
    public void savePaymentDescriptionHistory(List<String> history) {
        SharedPreferences preferences = getPreferences();

        String value = new JSONArray(history).toString();
        preferences.edit().putString(PAYMENT_DESCRIPTION_HISTORY, value).apply();
        Log2.debug(TAG, "Saving payment descriptions history. Value=" + value);
    }

    /**
     * A null or empty description is ignored. The newest description goes first, and the list is
     * capped at five entries when a new one is added.
     */
    public void addPaymentDescription(TransactionRequest transaction) {
        if (StringUtils.isEmpty(transaction.description)) {
            Log2.verbose(TAG, "No transaction descriptions has been set");
            return;
        }
        List<String> descriptionHistory = getPaymentDescriptionHistory();
        // Removing the existing entry first keeps entries unique. A repeated description moves to the
        // front instead of appearing twice.
        boolean removed = descriptionHistory.remove(transaction.description);
        descriptionHistory.add(0, transaction.description);

        // Trimming happens only when the description was new, because a moved entry leaves the
        // size unchanged. E.g. [a,b,c,d,e] plus f becomes [f,a,b,c,d,e] and is cut to [f,a,b,c,d],
        // while adding c gives [c,a,b,d,e].
        if (!removed && descriptionHistory.size() > 5) {
            Log2.verbose(TAG, "Current history size is " + descriptionHistory.size() + ". Last items will be " +
                    "removed to store only 5 records.");
            descriptionHistory = descriptionHistory.subList(0, 5);
        }

        savePaymentDescriptionHistory(descriptionHistory);
    }

}
