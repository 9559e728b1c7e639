/*
 * Immutable value object for one branch, holding address parts, company identifiers, a
 * ReceiptConfiguration and a state. Equality and hashing cover all eleven fields, so branches read
 * from separate responses compare by content.
 */
package com.telbelia.cloud.merchantportal;

@SuppressWarnings("WeakerAccess")
public class Branch {
  private final String id;
  private final String city;
  private final String companyName;
  private final String ico;
  private final String street;
  private final String vatId;
  private final String zip;
  private final String country;
  private final String name;
  private final ReceiptConfiguration receiptConfiguration;
  private final String state;

  public Branch(String id, String city, String companyName, String ico, String street, String vatId, String zip, String country, String name, ReceiptConfiguration receiptConfiguration, String state) {
    this.id = id;
    this.city = city;
    this.companyName = companyName;
    this.ico = ico;
    this.street = street;
    this.vatId = vatId;
    this.zip = zip;
    this.country = country;
    this.name = name;
    this.receiptConfiguration = receiptConfiguration;
    this.state = state;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass() rather than using instanceof means an instance of a subclass never
    // equals a plain Branch, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;

    Branch branch = (Branch) o;

    // The double negation is true only when every one of the eleven fields matches, and evaluation
    // stops at the first mismatch.
    return !(!Objects.equals(id, branch.id) || !Objects.equals(city, branch.city) || !Objects.equals(companyName, branch.companyName) || !Objects.equals(ico, branch.ico) || !Objects.equals(street, branch.street) || !Objects.equals(vatId, branch.vatId) || !Objects.equals(zip, branch.zip) || !Objects.equals(country, branch.country) || !Objects.equals(name, branch.name) || !Objects.equals(receiptConfiguration, branch.receiptConfiguration) || !Objects.equals(state, branch.state));
  }

  /**
   * The name field is exposed under this getter; there is no getName().
   */
  public String getBranchName() {
    return name;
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

  public String getId() {
    return id;
  }

  public ReceiptConfiguration getReceiptConfiguration() {
    return receiptConfiguration;
  }

  public String getState() {
    return state;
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
    // Hashes the same eleven fields that equals compares, so equal branches always give equal hash
    // codes.
    return Objects.hash(id, city, companyName, ico, street, vatId, zip, country, name, receiptConfiguration, state);
  }

  @Override
  public String toString() {
    // The printed label is MerchantConfiguration rather than Branch, so log searches for branch
    // output need that label.
    return "MerchantConfiguration{" +
        "id='" + id + '\'' +
        ", city='" + city + '\'' +
        ", companyName='" + companyName + '\'' +
        ", ico='" + ico + '\'' +
        ", street='" + street + '\'' +
        ", vatId='" + vatId + '\'' +
        ", zip='" + zip + '\'' +
        ", country='" + country + '\'' +
        ", name=" + name + '\'' +
        ", receiptConfiguration=" + receiptConfiguration + '\'' +
        ", state=" + state +
        '}';
  }
}
