package com.tf.license;

/**
 * Splits a license serial into its fields: company-owner-type-version-key, or
 * owner-type-version-key for a license without a company.
 */
public class LicenseParser
{

  public static LicenseInfo parse(String serial)
  {
    return parse(serial, 5);
  }

  public static LicenseInfo parseAlternate(String serial)
  {
    return parse(serial, 4);
  }

  private static LicenseInfo parse(String serial, int fieldCount)
  {
    String[] f = serial == null ? new String[0] : serial.split("-", -1);
    boolean valid = f.length == fieldCount;
    for (int i = 0; valid && i < f.length; i++)
    {
      valid = f[i].trim().length() > 0;
    }
    if (!valid)
    {
      return new LicenseInfo(false, "", "", "", "", "");
    }
    int o = fieldCount - 4;
    return new LicenseInfo(true, o == 1 ? f[0] : "", f[o], f[o + 1], f[o + 2], f[o + 3]);
  }
}
