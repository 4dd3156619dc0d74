/*
 * Checks that LicenseParser reads both serial layouts into the right fields and marks malformed
 * serials as invalid.
 */
package com.tf.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseParserTest
{

  @Test
  public void readsBothLayouts()
  {
    LicenseInfo info = LicenseParser.parse("ACME-JANE-STD-4.0-K1");
    assertTrue(info.isValid());
    // The fields are joined with | so that one assertion covers all five, including empty ones.
    assertEquals("ACME|JANE|STD|4.0|K1", fields(info));

    info = LicenseParser.parseAlternate("JANE-STD-4.0-K1");
    assertTrue(info.isValid());
    // The four-field layout leaves company empty, which shows up as a leading |.
    assertEquals("|JANE|STD|4.0|K1", fields(info));
  }

  @Test
  public void malformedSerialsAreInvalid()
  {
    // A serial with one field too few or too many for its method is rejected, and so is a field of
    // only spaces, because it is trimmed to empty.
    assertFalse(LicenseParser.parse("JANE-STD-4.0-K1").isValid());
    assertFalse(LicenseParser.parseAlternate("ACME-JANE-STD-4.0-K1").isValid());
    assertFalse(LicenseParser.parse("ACME- -STD-4.0-K1").isValid());
  }

  private static String fields(LicenseInfo info)
  {
    return String.join("|", info.getCompany(), info.getOwner(), info.getType(), info.getVersion(), info.getKey());
  }
}
