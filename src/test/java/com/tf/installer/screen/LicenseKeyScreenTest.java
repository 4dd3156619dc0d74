/*
 * Runs LicenseKeyScreen against a context built from compiler variables, with user.home moved to a
 * temporary folder and the runtime console replaced so that printed messages collect in a list.
 * Each test fills the name, organisation and key fields and then checks the result of next, the
 * exact messages shown, and the encrypted properties file that was read or written. The order
 * matters: @Before sets up home and console, open builds the screen with its variables, fill sets
 * the fields, and next is called last.
 */
package com.tf.installer.screen;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.tf.webtop.crypto.StringCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import installer.StandInInstaller;

public class LicenseKeyScreenTest
{

  /**
   * This name is passed to the screen as the TFO.INI.FILE compiler variable by open, and the tests
   * read and write the file under it.
   */
  private static final String INI_FILE = "tfoini.properties";

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /**
   * JUnit creates a fresh test instance for each test, so this list begins empty in every test,
   * but it does grow across iterations of a loop within one test.
   */
  private final List<Object> shown = new ArrayList<>();

  private String userHome;

  private InstallerContext context;

  @Before
  public void sendMessagesToTheConsole() throws Exception
  {
    userHome = System.getProperty("user.home");
    // The screen looks for the license file under user.home, as the stored-license test shows, so
    // pointing this at the temporary folder keeps the real home untouched.
    System.setProperty("user.home", home.getRoot().getPath());
    // Switches the runtime to console mode; the assertions on shown depend on messages passing
    // through ConsoleImpl.println.
    InstallerUtil.setConsole(true);
    // the runtime's console writes to the process's own output: keep what it is given here instead
    Field instance = ConsoleImpl.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Each @Before installs a new replacement that is bound to the current test's list, so
    // messages never reach an earlier test's list.
    instance.set(null, new ConsoleImpl()
    {
      @Override
      public void println(Object message)
      {
        shown.add(message);
      }
    });
  }

  @After
  public void restoreHome()
  {
    System.setProperty("user.home", userHome);
  }

  @Test
  public void opensWithTheStoredLicense() throws Exception
  {
    // The three values are stored encrypted, in the form the screen decrypts when it fills its
    // fields.
    Properties license = new Properties();
    license.setProperty("RegisteredName", StringCipher.encrypt("Jane Doe"));
    license.setProperty("RegisteredOrg", StringCipher.encrypt("Acme"));
    license.setProperty("RegisteredKey", StringCipher.encrypt("STORED-KEY"));
    try (OutputStream out = new FileOutputStream(new File(home.getRoot(), INI_FILE)))
    {
      license.store(out, null);
    }

    List<JTextField> fields = fields(open());
    assertEquals("Jane Doe", fields.get(0).getText());
    assertEquals("Acme", fields.get(1).getText());
    assertEquals("STORED-KEY", fields.get(2).getText());

    // When VENDOR_SPECIFIC_KEY is set, its decrypted value takes the place of the stored key and
    // the key field is disabled.
    JTextField key = fields(open("VENDOR_SPECIFIC_KEY", StringCipher.encrypt("VENDOR-KEY"))).get(2);
    assertEquals("VENDOR-KEY", key.getText());
    assertFalse(key.isEnabled());
  }

  @Test
  public void nextRequiresEveryField() throws Exception
  {
    LicenseKeyScreen screen = open();
    // With an empty name, next must refuse and show UserInfoDesc exactly once, because
    // singletonList requires a list of one item.
    fill(screen, "", "Acme", "ACME-JANE-STD-4.0-KEY");
    assertFalse(screen.next());
    assertEquals(singletonList(context.getMessage("UserInfoDesc")), shown);
  }

  @Test
  public void nextRefusesAWrongKey() throws Exception
  {
    // without an install type the key is checked by checkHaansoft, with one by LicenseParser
    for (LicenseKeyScreen screen : new LicenseKeyScreen[] { open(), open("TFO_INSTALL_TYPE", "0") })
    {
      // Shown is cleared here so that the second screen's message is not compared together with
      // the first screen's.
      shown.clear();
      fill(screen, "Jane Doe", "Acme", "ACME-JANE-STD-4.0-KEY");
      assertFalse(screen.next());
      assertEquals(singletonList(context.getMessage("WrongSerial")), shown);
      // A refused key must leave no license file behind.
      assertFalse(new File(home.getRoot(), INI_FILE).exists());
    }
  }

  @Test
  public void trialAndBundleBuildsPassWithAnEmptyKey() throws Exception
  {
    // the install code is the test's own setting; on Linux the same variable names the license folder
    LicenseKeyScreen screen = open("", "trial", "TFO.NAG.TRIAL.DAYS", "10");
    fill(screen, "Jane Doe", "Acme", "");
    // Earliest is taken before next and the upper bound after it, which brackets the expiry that
    // next writes: now plus 10 days, that is 864,000,000 ms.
    long earliest = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10);
    assertTrue(screen.next());
    // The path is relative, so the file lands in a trial folder under the working directory rather
    // than in the temporary home, and it is deleted at once.
    File file = new File("trial", INI_FILE);
    Properties license = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      license.load(in);
    }
    assertTrue(file.delete());
    // This property holds the expiry as encrypted epoch milliseconds.
    long expiry = Long.parseLong(StringCipher.decrypt(license.getProperty("KCEDR7")));
    assertTrue(expiry >= earliest && expiry <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10));

    screen = open("", "bundle");
    fill(screen, "Jane Doe", "Acme", "");
    assertTrue(screen.next());
  }

  private LicenseKeyScreen open(String... variables) throws Exception
  {
    Properties compilerVariables = new Properties();
    compilerVariables.setProperty("TFO.INI.FILE", INI_FILE);
    // Variables come as name and value pairs; an odd count makes the last i + 1 out of bounds and
    // throws.
    for (int i = 0; i < variables.length; i += 2)
    {
      compilerVariables.setProperty(variables[i], variables[i + 1]);
    }
    // The context is kept in a field so that the tests look up expected messages from the same
    // message table the screen uses.
    context = StandInInstaller.context(compilerVariables);
    LicenseKeyScreen screen = new LicenseKeyScreen();
    screen.setInstallerContext(context);
    return screen;
  }

  private static List<JTextField> fields(LicenseKeyScreen screen)
  {
    return IconedSelectComponentScreenTest.find(screen.createComponent(), JTextField.class);
  }

  private static void fill(LicenseKeyScreen screen, String name, String org, String key)
  {
    List<JTextField> fields = fields(screen);
    fields.get(0).setText(name);
    fields.get(1).setText(org);
    fields.get(2).setText(key);
  }
}
