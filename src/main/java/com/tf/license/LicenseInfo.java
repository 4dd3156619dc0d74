/*
 * Holds the outcome of one serial parse: a validity flag and five text fields, all set once in the
 * constructor and only read afterwards through getters.
 */
package com.tf.license;

/**
 * The fields of a license serial, as read by {@link LicenseParser}.
 */
public class LicenseInfo
{

  private final boolean valid;

  private final String company;

  private final String owner;

  private final String type;

  private final String version;

  private final String key;

  /**
   * Package-private, so only this package can build one; the parser passes empty strings for all
   * five fields when it rejects a serial, and an empty company for the four-field layout.
   */
  LicenseInfo(boolean valid, String company, String owner, String type, String version, String key)
  {
    this.valid = valid;
    this.company = company;
    this.owner = owner;
    this.type = type;
    this.version = version;
    this.key = key;
  }

  public boolean isValid()
  {
    return valid;
  }

  public String getCompany()
  {
    return company;
  }

  public String getOwner()
  {
    return owner;
  }

  public String getType()
  {
    return type;
  }

  public String getVersion()
  {
    return version;
  }

  public String getKey()
  {
    return key;
  }
}
