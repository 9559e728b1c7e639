package com.telbelia.cloud.merchantportal;

/**
 * Configured VAT rate specified in a configuration
 */
@SuppressWarnings("unused, WeakerAccess")
public class ConfigurationVatRate {

    /**
     * A primitive int, so 0 is a legal code rather than a marker for unset.
     */
    private final int code;
    private final DecimalNumber rate;

    /**
     * The rate is required; a null rate fails construction.
     */
    public ConfigurationVatRate(int code, DecimalNumber rate) {
        Objects.requireNonNull(rate, "rate == null");
        this.code = code;
        this.rate = rate;
    }

    /**
     * Get the code associated with this vat rate
     *
     * @return the VAT rate code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the decimal number representing the VAT rate
     *
     * @return the actual VAT rate as a decimal number
     */
    public DecimalNumber getRate() {
        return rate;
    }

    /**
     * Two rates are equal only when both code and rate match. Rate equality follows DecimalNumber,
     * which compares raw value and precision separately.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigurationVatRate rate = (ConfigurationVatRate) o;
        return code == rate.code &&
                Objects.equals(this.rate, rate.rate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, rate);
    }

    @Override
    public String toString() {
        return "VatRate{" +
                "code=" + code +
                ", rate=" + rate +
                '}';
    }
}
