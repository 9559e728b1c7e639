/*
 * An immutable value holding a merchant's address, identifiers and branch name plus a
 * ReceiptConfiguration, exposed through plain getters. Equality and hashing use all nine fields
 * null-safely, so two configurations built from the same values compare equal and hash alike. The
 * text form lists every field.
 */
package com.telbelia.cloud.merchantportal;

public class MerchantConfiguration {
    private final String city;
    private final String companyName;
    private final String ico;
    private final String street;
    private final String vatId;
    private final String zip;
    private final String country;
    private final String branchName;
    /**
     * Compared through its own equals and hashCode, so its contents take part in this object's
     * equality.
     */
    private final ReceiptConfiguration receiptConfiguration;

    /**
     * Stores each argument as given with no validation; any field may be null, and equals,
     * hashCode and toString all accept nulls.
     */
    public MerchantConfiguration(
        String city,
        String companyName,
        String ico,
        String street,
        String vatId,
        String zip,
        String country,
        String branchName,
        ReceiptConfiguration receiptConfiguration
    ) {
        this.city = city;
        this.companyName = companyName;
        this.ico = ico;
        this.street = street;
        this.vatId = vatId;
        this.zip = zip;
        this.country = country;
        this.branchName = branchName;
        this.receiptConfiguration = receiptConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof keeps equality strict, so a subclass instance never
        // equals a plain MerchantConfiguration.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MerchantConfiguration that = (MerchantConfiguration) o;

        return Objects.equals(city, that.city) &&
               Objects.equals(companyName, that.companyName) &&
               Objects.equals(ico, that.ico) &&
               Objects.equals(street, that.street) &&
               Objects.equals(vatId, that.vatId) &&
               Objects.equals(zip, that.zip) &&
               Objects.equals(country, that.country) &&
               Objects.equals(branchName, that.branchName) &&
               Objects.equals(receiptConfiguration, that.receiptConfiguration);
    }

    public String getBranchName() {
        return branchName;
    }

    public String getCity() {
        return city;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCountry() {
        return country;
    }

    public String getIco() {
        return ico;
    }

    public ReceiptConfiguration getReceiptConfiguration() {
        return receiptConfiguration;
    }

    public String getStreet() {
        return street;
    }

    public String getVatId() {
        return vatId;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equals compares, so equal configurations share a hash
        // code; a null field counts as 0.
        return Objects.hash(city, companyName, ico, street, vatId, zip, country, branchName, receiptConfiguration);
    }

    @Override
    public String toString() {
        return "MerchantConfiguration{" +
               "city='" + city + '\'' +
               ", companyName='" + companyName + '\'' +
               ", ico='" + ico + '\'' +
               ", street='" + street + '\'' +
               ", vatId='" + vatId + '\'' +
               ", zip='" + zip + '\'' +
               ", country='" + country + '\'' +
               ", branchName=" + branchName + '\'' +
               ", receiptConfiguration=" + receiptConfiguration + '}';
    }
}
