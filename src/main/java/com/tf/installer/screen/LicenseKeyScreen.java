/*
 * Collects a user name, organization and license key in an install4j wizard screen, checks the
 * key, and writes encrypted values to a properties file. setInstallerContext reads localized texts
 * and compiler variables, builds the fields, then calls loadLicense to fill them from any existing
 * file. next() lets an empty key through in trial mode, after writing an encrypted expiry time, or
 * in bundle mode. Otherwise all three fields must be filled and validate must accept the key
 * before it is stored. validate chooses between a parsed-license check chain and a fixed-position
 * digit checksum, depending on whether TFO_INSTALL_TYPE yields an integer.
 */
package com.tf.installer.screen;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.tf.license.LicenseInfo;
import com.tf.license.LicenseParser;
import com.tf.installer.action.PathResolver;
import com.tf.webtop.crypto.StringCipher;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LicenseKeyScreen extends AbstractInstallerScreen
{

  private static final String REGISTERED_NAME_KEY = "RegisteredName";

  private static final String REGISTERED_ORG_KEY = "RegisteredOrg";

  private static final String REGISTERED_KEY_KEY = "RegisteredKey";

  /**
   * Property key under which the encrypted trial expiry time is stored.
   */
  private static final String TRIAL_EXPIRY_KEY = "KCEDR7";

  /**
   * Static, so a name taken from the TFO.INI.FILE compiler variable also applies to later
   * instances in the same JVM.
   */
  private static String iniFileName = "tfoini.properties";

  private JTextField nameField;

  private JTextField orgField;

  private JTextField licenseKeyField;

  private String userNameLabelText = "User Name:";

  private String orgLabelText = "Organization:";

  private String licenseKeyLabelText = "License Key:";

  private String titleText = "License information";

  private String subTitleText = "Please enter your license information below.";

  private String fieldRequiredMessage = "Please enter the field.";
  
  private String adminGroupMessage = "Admin Group Required.";

  private String wrongSerialMessage = "";
  
  private boolean isTrial = false;
  
  private boolean isBundle = false;
  
  /**
   * Stays at 30 unless TFO.NAG.TRIAL.DAYS parses as an integer.
   */
  private long trialDays = 30;

  private JPanel panel = null;
  
  // for Licence Check
  private String baseCompilerValue = null;
  
  // for Licence Check
  private String versionCompilerValue = null;

  /**
   * Holds the values read by loadLicense as well as those added later. saveLicense writes all of
   * them, so entries already in the file are kept.
   */
  Properties properties = new Properties();
  
  private final String productCode = "";
  private final String editionCode = "";
  private final String vendorCode = "";
  private final String companyCode = "";
  private final String oemCode = "";
  private final String versionCode = "";
  private final String typeCode = "";

  private static final int CHECK_OFFSET = 18;
  /**
   * Indexed by digit position in computeChecksum: 0–7 for the digits of num1 and 8–15 for those of
   * num2.
   */
  private final char[] checkWeights = {};

  public JComponent createComponent()
  {
    return panel;
  }

  @Override
  public void setInstallerContext(InstallerContext context)
  {
    super.setInstallerContext(context);

    titleText = context.getMessage("WizardUserInfo");
    subTitleText = context.getMessage("UserInfoDesc");
    userNameLabelText = context.getMessage("UserInfoName");
    orgLabelText = context.getMessage("UserInfoOrg");
    licenseKeyLabelText = context.getMessage("UserInfoLicenseKey");
    wrongSerialMessage = context.getMessage("WrongSerial");
    adminGroupMessage = context.getMessage("AdminGroupRequired");
    // The subtitle text doubles as the warning shown when a required field is empty.
    fieldRequiredMessage = subTitleText;

    baseCompilerValue = context.getCompilerVariable("");
    versionCompilerValue = context.getCompilerVariable("");
    String code = context.getCompilerVariable("");
    isTrial = "trial".equals(code);
    isBundle = "bundle".equals(code);

    String n = context.getCompilerVariable("TFO.NAG.TRIAL.DAYS");
    // A null or non-numeric value throws NumberFormatException, which keeps the default day count.
    try {
      trialDays = Integer.parseInt(n);
    } catch (NumberFormatException nfe) {
      // use default value
    }

    // The fields must exist before loadLicense writes into them, and the ini name is settled first
    // so getLicenseFilePath includes it.
    buildPanel();
    String iniFileNameFromCompiler = context.getCompilerVariable("TFO.INI.FILE");
    if(iniFileNameFromCompiler != null)
      iniFileName = iniFileNameFromCompiler;
    loadLicense();
  }

  private void buildPanel()
  {
    panel = new JPanel();
    panel.setLayout(new BorderLayout());

    JPanel iconPanel = new JPanel();
    iconPanel.setLayout(new BorderLayout());

    JLabel wizardImage = new JLabel(getImage());
    iconPanel.add(wizardImage, BorderLayout.CENTER);

    nameField = new JTextField();
    orgField = new JTextField();
    licenseKeyField = new JTextField();
    JPanel fieldPanel = new JPanel();
    fieldPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // Each label, field and blank spacer label gets its own full-width row, because gridy is
    // raised before every add.
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0D;
    c.insets = new Insets(3, 10, 0, 3);

    c.gridx = 0;
    c.gridy = 0;
    fieldPanel.add(new JLabel(" "), c);
    c.gridy += 1;

    fieldPanel.add(new JLabel(userNameLabelText), c);
    c.gridy += 1;
    fieldPanel.add(nameField, c);

    c.gridy += 1;
    fieldPanel.add(new JLabel(" "), c);
    c.gridy += 1;
    fieldPanel.add(new JLabel(orgLabelText), c);
    c.gridy += 1;

    fieldPanel.add(orgField, c);

    c.gridy += 1;
    fieldPanel.add(new JLabel(" "), c);
    c.gridy += 1;
    fieldPanel.add(new JLabel(licenseKeyLabelText), c);
    c.gridy += 1;
    fieldPanel.add(licenseKeyField, c);

    panel.add(fieldPanel, BorderLayout.CENTER);
    panel.add(iconPanel, BorderLayout.WEST);
  }

  public String getName()
  {
    if (nameField != null)
    {
      return nameField.getText().trim();
    }
    return "";
  }

  public ImageIcon getImage()
  {
    return new ImageIcon(this.getClass().getClassLoader().getResource("wizard.png"));
  }

  public String getOrg()
  {
    if (orgField != null)
    {
      return orgField.getText().trim();
    }
    return "";
  }

  public String getLicenseKey()
  {
    if (licenseKeyField != null)
    {
      return licenseKeyField.getText().trim();
    }
    return "";
  }

  public String getTitle()
  {
    return titleText;
  }

  public String getSubTitle()
  {
    return subTitleText;
  }

  public boolean isFillHorizontal()
  {
    return true;
  }

  /**
   * The form keeps its preferred height instead of filling the screen vertically.
   */
  public boolean isFillVertical()
  {
    return false;
  }

  /**
   * @see com.install4j.api.screens.InstallerScreen#next()
   */
  public boolean next() {
    // With an empty key, trial mode returns the result of saving an expiry time, and bundle mode
    // continues without storing anything. In any other mode an empty key falls through to
    // validateField, which warns.
    if (isFieldEmpty(licenseKeyField)) {
      if (isTrial) {
        return generateTrialKey();
      } else if (isBundle) {
        return true;
      }
    }

    // The && chain stops at the first failure, so only one warning appears and focus moves to the
    // first empty field in name, organization, key order.
    return validateField(nameField) && validateField(orgField) && validateField(licenseKeyField) && validateAndStore();
  }
  
  private boolean generateTrialKey() {
    // For example, 30 trial days add 30*24*60*60*1000 = 2,592,000,000 ms; the arithmetic is in
    // long because trialDays is long.
    long expiryDate = System.currentTimeMillis() + trialDays * 24 * 60 * 60 * 1000l;
    String encrypted = StringCipher.encrypt(String.valueOf(expiryDate));
    properties.setProperty(TRIAL_EXPIRY_KEY, encrypted);
    return saveLicense();
  }

  private static boolean isFieldEmpty(JTextField fld) {
    return fld.getText().trim().length() == 0;
  }

  private boolean validateField(JTextField fld) {
    if (!isFieldEmpty(fld)) {
      return true;
    }
    Util.showMessage(this.fieldRequiredMessage, JOptionPane.WARNING_MESSAGE);
    fld.requestFocus();
    return false;
  }

  private boolean validateAndStore() {
    // Upper-casing with the English locale makes the check independent of the user's default
    // locale.
    String regKey = licenseKeyField.getText().trim().toUpperCase(Locale.ENGLISH);
    if (!validate(regKey)) {
      Util.showMessage(this.wrongSerialMessage, JOptionPane.WARNING_MESSAGE);
      licenseKeyField.requestFocus();
      return false;
    }

    // The name and organization are encrypted as typed, untrimmed; the key is stored trimmed and
    // upper-cased.
    properties.put(REGISTERED_NAME_KEY, StringCipher.encrypt(nameField.getText()));
    properties.put(REGISTERED_ORG_KEY, StringCipher.encrypt(orgField.getText()));
    properties.put(REGISTERED_KEY_KEY, StringCipher.encrypt(regKey));

    // A failed write is reported with the admin-group message, and the wizard stays on this
    // screen.
    if (!saveLicense()) {
      Util.showMessage(this.adminGroupMessage, JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * Picks the directory from a compiler variable by OS. On Windows, "windir" resolves through
   * PathResolver to its system32 folder, "user.home" forces the fallback, and a leading "." is
   * dropped and the rest placed under the installation directory.
   */
  private String getLicenseFilePath() {
    String dir = null;
    if (Util.isWindows()) {
      dir = getInstallerContext().getCompilerVariable("");
      if (dir != null) {
        if (dir.equalsIgnoreCase("windir")) {
          dir = PathResolver.resolve(dir) + File.separatorChar + "system32";
        } else if (dir.equalsIgnoreCase("user.home")) {
          dir = null;
        } else if (dir.startsWith(".")) {
          dir = new File(getInstallerContext().getInstallationDirectory(), dir.substring(1)).getAbsolutePath();
        }
      }
    } else if (Util.isMacOS()) {
      dir = getInstallerContext().getCompilerVariable("");
    } else {
      dir = getInstallerContext().getCompilerVariable("");
    }

    // With no directory chosen, uses the user's home directory plus the TFO_CONFIGFOLDER
    // subfolder, or the home directory itself when that variable is unset.
    if (dir == null) {
      String t = getInstallerContext().getCompilerVariable("TFO_CONFIGFOLDER");
      if (t == null) {
        t = "";
      }
      dir = new File(System.getProperty("user.home"), t).getAbsolutePath();
    }

    return dir + File.separator + iniFileName;
  }

  private boolean saveLicense() {
    try {
      String licensePath = getLicenseFilePath();
      // The canonical path resolves relative segments, and missing parent directories are created
      // before the output stream opens.
      File propsFile = new File(licensePath).getCanonicalFile();
      File propsDir = propsFile.getParentFile();
      if (!propsDir.exists()) {
        propsDir.mkdirs();
      }
      // store rewrites the whole file with every property currently held, including those loaded
      // earlier.
      FileOutputStream out = new FileOutputStream(propsFile);
      properties.store(out, "TFO License");
      out.close();
      // On Linux and macOS the file is set to mode 644 (owner read-write, others read); waitFor
      // blocks until chmod finishes.
      if (Util.isLinux() || Util.isMacOS()) {
        String[] chmodCommand = { "chmod", "644", propsFile.getPath() };
        Runtime.getRuntime().exec(chmodCommand).waitFor();
      }
      return true;
    } catch (InterruptedException e1) {
      // An IOException or an interruption prints a trace and falls through to false, which callers
      // treat as a failed save.
      e1.printStackTrace();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    return false;
  }

  /**
   * If the file is missing, properties stay as they are and the fields stay blank. An IOException
   * only prints a trace.
   */
  private void loadLicense() {
    try {
      FileInputStream in = null;
      String licensePath = getLicenseFilePath();

      File file = new File(licensePath);
      if (file.exists()) {
        in = new FileInputStream(file);
        properties.load(in);
      }

      String t = properties.getProperty(REGISTERED_NAME_KEY);
      if (t != null) {
        nameField.setText(StringCipher.decrypt(t));
      }
      t = properties.getProperty(REGISTERED_ORG_KEY);
      if (t != null) {
        orgField.setText(StringCipher.decrypt(t));
      }

      // A non-empty VENDOR_SPECIFIC_KEY compiler variable overrides any stored key and disables
      // the field, so the user cannot change it.
      t = getInstallerContext().getCompilerVariable("VENDOR_SPECIFIC_KEY");
      if (t != null && !t.equals("")) {
        licenseKeyField.setText(StringCipher.decrypt(t));
        licenseKeyField.setEnabled(false);
      } else {
        t = properties.getProperty(REGISTERED_KEY_KEY);
        if (t != null) {
          licenseKeyField.setText(StringCipher.decrypt(t));
        }
      }
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * A null key fails. Any exception thrown while checking is caught and reported as an invalid
   * key. When getInstallType returns -1, the fixed-position digit check is used; otherwise the
   * parsed-license chain is used.
   */
  public boolean validate(String serialKey)
  {
    if (serialKey == null)
    {
      return false;
    }

    try
    {
      if (isNoInstallType())
      {
        return checkHaansoft(serialKey);
      } else
      {
        return isValidLicense(serialKey);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  private boolean isValidLicense(String serialKey)
  {
    return checkLicenseString(serialKey);
  }

  private boolean checkLicenseString(String serialKey)
  {
    // Tries the primary format first and the alternate only if that is invalid. The remaining
    // checks, run in order (install type, version prefix, owner, company), see whichever result
    // was kept.
    LicenseInfo info = LicenseParser.parse(serialKey);
    boolean blnValidKey = info.isValid();
    if (!blnValidKey)
    {
      info = LicenseParser.parseAlternate(serialKey);
      blnValidKey = info.isValid();
    }
    return (blnValidKey && checkInstallType(info) && checkVersionPrefix(info) && checkOwner(info) && checkCompanyMatch(info));
  }

  /**
   * Applies only when the trimmed key matches the pattern. The owner must then equal, ignoring
   * case, the entry mapped to the edition code, which defaults to "trial" when the variable is
   * blank. An unmapped code fails.
   */
  private boolean checkCompanyMatch(LicenseInfo info)
  {
    String key = info.getKey();
    if (key != null && key.trim().matches(""))
    {
      String ccstr = getInstallerContext().getCompilerVariable("");
      String code = ccstr;

      if (code == null || code.trim().equals(""))
        code = "trial";

      Map map = new HashMap(3);
      map.put("trial" , "");
      map.put("boja" , "");
      map.put("bundle" , "");

      String s1 = (String) map.get(code);
      return s1 == null ? false : s1.equalsIgnoreCase(info.getOwner());
    }
    return true;
  }

  private boolean checkVersionPrefix(LicenseInfo info)
  {
	if (null == info) return false;
    String version = info.getVersion();
  
    // Only the first character of the version counts: "4.1" passes and "5.0" fails. An empty
    // version throws, and validate catches that.
    String headVer = version.substring(0,1);

    if (headVer.startsWith("4"))
    {
      return true;
    }
    return false;
  }

  private boolean checkInstallType(LicenseInfo info)
  {
	if (null == info) return false;
    // Install type 0 accepts any license type. Types 1 and 2, type 3 and type 4 each require
    // particular type strings, and any other value fails.
    if (this.getInstallType() == 0)
    {
      return true;
    }

    if (this.getInstallType() == 1 || this.getInstallType() == 2)
    {
      if (info.getType().toUpperCase().equals("") || info.getType().toUpperCase().equals(""))
      {
        return true;
      } else
      {
        return false;
      }

    }

    if (this.getInstallType() == 3)
    {
      if (info.getType().toUpperCase().equals(""))
      {
        return true;
      } else
      {
        return false;
      }
    }
    
    if (this.getInstallType() == 4)
    {
      if (info.getType().toUpperCase().equals(""))
      {
        return true;
      } else
      {
        return false;
      }
    }
    
    return false;
  }

  private boolean checkOwner(LicenseInfo info)
  {
	  if (null == info) return false;
    // One company value requires the base value to start with "9" and the key to pass
    // containsChars. A company equal to the version compiler value defers to checkOwnerString, and
    // any other company fails.
    String company = info.getCompany();
    String key = info.getKey();
    if (company.equals(""))
    {
      if (this.notStartsWithNine(this.getBaseValue()))
      {
        return false;
      } else if (this.containsChars(key))
      {
        return true;
      } else
      {
        return false;
      }
    } else if (company.equals(this.getVersionValue()))
    {
      if (this.checkOwnerString(key))
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      return false;
    }
  }

  private boolean containsChars(String owner)
  {
    String chars = "";
    // True when the owner string occurs anywhere inside chars, found with indexOf.
    int compResult = chars.indexOf(owner);
    if (compResult > -1)
    {
      return true;
    } else
    {
      return false;
    }
  }

  private boolean checkOwnerString(String owner)
  {
    // When the base value starts with "9", any owner starting with "9" passes ("912" passes, "812"
    // fails). Otherwise the owner must equal the base value exactly.
    if (!this.notStartsWithNine(this.getBaseValue()))
    {
      if (!this.notStartsWithNine(owner))
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      if (owner.equals(this.getBaseValue()))
      {
        return true;
      } else
      {
        return false;
      }
    }
  }

  private boolean notStartsWithNine(String baseValue)
  {
    // Inverted test: true when the string does not begin with "9".
    if (baseValue.startsWith("9"))
    {
      return false;
    } else
    {
      return true;
    }
  }

  private String getVersionValue()
  {
    return versionCompilerValue;
  }

  private String getBaseValue()
  {
    return baseCompilerValue;
  }

  public boolean checkOEMVersion(String serialKey)
  {
    // Uses only the primary parse format. It fails on a null or invalid result, or when the
    // upper-cased owner differs from the expected string.
    LicenseInfo info = LicenseParser.parse(serialKey);
    if ((info == null) || (!info.isValid()) || (!info.getOwner().toUpperCase().equals("")))
    {
      return false;
    } else
    {
      return true;
    }
  }

  public int getInstallType()
  {
    try
    {
      // Re-read from the compiler variable on every call. Example: "3" gives 3, while a missing
      // value or "abc" gives -1.
      String type = getInstallerContext().getCompilerVariable("TFO_INSTALL_TYPE");
      if (type == null)
        return -1;
      return new Integer(type).intValue();
    } catch (Exception e)
    {
      return -1;
    }
  }

  private boolean isNoInstallType()
  {
    if (this.getInstallType() == -1)
    {
      return true;
    } else
    {
      return false;
    }
  }

  public boolean checkHaansoft(String licenseKey)
  {
    try
    {
      // Positions 0–7 are read as decimal digits into num1 and positions 9–15 into num2, skipping
      // position 8. Example: "12345678?1234567.." gives num1 = 12345678 and num2 = 1234567. A key
      // shorter than 18 characters throws and returns false.
      char[] chars = licenseKey.toCharArray();
      long num1 = 0;

      for (int i = 0; i < 8; i++)
      {
        num1 = num1 * 10 + (chars[i] - '0');
      }

      long num2 = 0;
      for (int j = 9; j < 16; j++)
      {
        num2 = num2 * 10 + (chars[j] - '0');
      }

      for (int k = 4; k < 8; k++)
      {
        if (chars[k] < '0' || chars[k] > '9')
        {
          return false;
        }
      }

      // The cast binds before %, so num2 becomes an int and then keeps its last two digits; num2
      // has at most 7 digits and fits in an int. Example: 1234567 gives 67.
      int section4 = (int) num2 % 100;
      int calculatedOffset = computeChecksum(num1, num2, section4);

      // The checksum is 0–95 and must appear as two digits at positions 16 and 17. Example: 42
      // requires '4' then '2', and 7 requires '0' then '7'.
      if ((chars[16] - '0') != (calculatedOffset / 10) || (chars[17] - '0') != (calculatedOffset % 10))
      {
        return false;
      } else
      {
        return true;
      }
    } catch (Exception ex)
    {
      return false;
    }
  }

  private int computeChecksum(long num1, long num2, int section4)
  {
    // modVal is ((num1 mod 7)*1,000,000 + num2) mod 7, plus 1, so it lies in 1–7. Example:
    // 12345678 mod 7 = 2, and (2,000,000 + 1,234,567) mod 7 = 0, so modVal = 1.
    int div = (int) (num1 % 7);
    int modVal = (int) ((div * 1000000 + num2) % 7) + 1;

    int check = 0;
    int pow10 = 1;

    // Reads num1 digit by digit from the lowest place upward, so weight i applies to the digit
    // worth 10^i.
    for (int i = 0; i < 8; i++)
    {
      check += ((num1 / pow10) % 10) * checkWeights[i] * modVal;
      pow10 *= 10;
    }

    pow10 = 1;
    // The eighth pass for num2 reads a zero digit, because num2 holds at most seven digits.
    for (int j = 8; j < 16; j++)
    {
      check += ((num2 / pow10) % 10) * checkWeights[j] * modVal;
      pow10 *= 10;
    }

    // Adding section4 and reducing mod 96 keeps the result within 0–95.
    check = (check + section4) % 96;

    return check;
  }
}
