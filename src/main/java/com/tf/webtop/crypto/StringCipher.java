/*
 * Converts strings to Base64 text and back with AES in GCM mode under one fixed key. encrypt draws
 * a fresh 12-byte IV and puts it in front of the cipher text, and decrypt splits the decoded bytes
 * at that same offset. Both directions go through run, which creates a new Cipher for each call.
 */
package com.tf.webtop.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values of the license file with AES-GCM; the output is Base64
 * text of a random IV followed by the cipher text.
 */
public class StringCipher
{

  private static final SecretKeySpec KEY = new SecretKeySpec(
      "tf.license.store".getBytes(StandardCharsets.UTF_8), "AES");

  private static final int IV_LENGTH = 12;

  public static String encrypt(String plain)
  {
    byte[] iv = new byte[IV_LENGTH];
    // A new random IV on every call means that encrypting the same text twice gives different
    // output, so callers must compare decrypted values, not encrypted ones.
    new SecureRandom().nextBytes(iv);
    byte[] body = run(Cipher.ENCRYPT_MODE, iv, plain.getBytes(StandardCharsets.UTF_8));
    // The array is sized for the IV plus the body; copyOf puts the IV at the front and the
    // arraycopy fills the rest. Decrypt relies on the IV occupying exactly the first IV_LENGTH
    // bytes.
    byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
    System.arraycopy(body, 0, out, IV_LENGTH, body.length);
    return Base64.getEncoder().encodeToString(out);
  }

  public static String decrypt(String encrypted)
  {
    byte[] in = Base64.getDecoder().decode(encrypted);
    // The body is the cipher text followed by the 16-byte tag, since the tag length is 128 bits.
    // Any altered or truncated input makes doFinal fail, and that failure comes out as
    // IllegalStateException.
    byte[] body = Arrays.copyOfRange(in, IV_LENGTH, in.length);
    return new String(run(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH), body), StandardCharsets.UTF_8);
  }

  private static byte[] run(int mode, byte[] iv, byte[] data)
  {
    try
    {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
      return cipher.doFinal(data);
    } catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
