package com.telbelia.cloud.merchantportal;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Configuration data, used both as request and as response
 */
@SuppressWarnings("WeakerAccess, unused")
public class Configuration implements AeviRequest, AeviResponse {

    private final String name;
    private final Long date;
    private final String branchId;
    private final String version;
    private final Boolean vatPayer;
    private final Boolean eetEnabled;
    private final List<InventoryItem> inventory;
    private final MerchantConfiguration merchantConfiguration;
    private final List<ConfigurationVatRate> vats;

    /**
     * No argument is checked. Every field may be null, and the getters decide how a null is
     * exposed.
     */
    public Configuration(String name, Long date, String branchId, String version, Boolean vatPayer, Boolean eetEnabled,
                         List<InventoryItem> inventory, MerchantConfiguration merchantConfiguration, List<ConfigurationVatRate> vats) {
        this.name = name;
        this.date = date;
        this.branchId = branchId;
        this.version = version;
        this.vatPayer = vatPayer;
        this.eetEnabled = eetEnabled;
        this.inventory = inventory;
        this.merchantConfiguration = merchantConfiguration;
        this.vats = vats;
    }

    /**
     * @return the name of the configuration
     */
    public String getName() {
        return name;
    }

    /**
     * @return the date of this configuration
     */
    public Date getDate() {
        // Builds a new Date from the stored epoch milliseconds on each call. The date must have
        // been set, since a null Long cannot be unboxed.
        return new Date(date);
    }

    /**
     * The branch ID associated with this configuration.
     *
     * @return the associated branch ID
     */
    public String getBranchId() {
        return branchId;
    }

    /**
     * The version of this configuration
     *
     * @return the version string
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns whether the merchant is a VAT payer
     *
     * @return true if VAT payer, false if not or not set at all
     */
    public boolean getVatPayer() {
        return Boolean.TRUE.equals(vatPayer);
    }

    /**
     * Returns whether the merchant is EET enabled
     *
     * @return true if EET enabled, false if not or not set at all
     */
    public boolean getEetEnabled() {
        return Boolean.TRUE.equals(eetEnabled);
    }

    /**
     * Return a list of inventory items associated with this configuration
     *
     * @return the list of inventory items (unmodifiable)
     */
    public List<InventoryItem> getInventory() {
        // Null and empty both read as an empty list here. The view is unmodifiable, but it still
        // reflects later changes to the list passed in.
        return inventory == null ? Collections.<InventoryItem>emptyList() : Collections.unmodifiableList(inventory);
    }

    /**
     * Returns the merchant configuration associated with this configuration
     *
     * @return the associated merchant configuration object
     */
    public MerchantConfiguration getMerchantConfiguration() {
        return merchantConfiguration;
    }

    /**
     * Return a list of configured VAT rates associated with this configuration.
     * <p>
     * If none are configured, an empty list is returned
     *
     * @return the list of VAT rates (unmodifiable)
     */
    public List<ConfigurationVatRate> getVats() {
        // Same rule as the inventory: a null list reads as empty, and the view follows the list
        // passed in.
        return vats == null ? Collections.<ConfigurationVatRate>emptyList() : Collections.unmodifiableList(vats);
    }

    /**
     * Compares the raw fields, not the getter results. A null vatPayer and FALSE, or a null
     * inventory and an empty list, read the same through the getters yet make two configurations
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Configuration that = (Configuration) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(date, that.date) &&
                Objects.equals(branchId, that.branchId) &&
                Objects.equals(version, that.version) &&
                Objects.equals(vatPayer, that.vatPayer) &&
                Objects.equals(eetEnabled, that.eetEnabled) &&
                Objects.equals(inventory, that.inventory) &&
                Objects.equals(merchantConfiguration, that.merchantConfiguration) &&
                Objects.equals(vats, that.vats);
    }

    /**
     * Hashes the same raw fields as equals, so the same null-versus-default distinction applies.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, date, branchId, version, vatPayer, eetEnabled, inventory, merchantConfiguration, vats);
    }

    @Override
    public String toString() {
        return "ConfigurationResponse{" +
                "name='" + name + '\'' +
                ", date=" + date +
                ", branchId='" + branchId + '\'' +
                ", version='" + version + '\'' +
                ", vatPayer=" + vatPayer +
                ", eetEnabled=" + eetEnabled +
                ", inventory=" + inventory +
                ", merchantConfiguration=" + merchantConfiguration +
                ", vats=" + vats +
                '}';
    }
}
