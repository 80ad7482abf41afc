/*
 * JUnit 3 tests for Crypto, runnable from main through the text runner. They check that encrypt
 * followed by checkHashAndDecrypt returns a long text unchanged. They check that one fixed input
 * and password encrypt to fixed bytes and a fixed hash, and that those bytes decrypt back to the
 * input. They also check that byteArrayToHexString gives uppercase hex and returns null for null
 * input.
 */
package com.evdemex.util.CryptoLE;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class CryptoTest extends TestCase {
  /**
   * Includes curly quotes and an accented letter, so its UTF-8 form has multibyte sequences: 5
   * characters give the 10 bytes in the expected hex below.
   */
  private final String testInputString = "A“BÉ”";
  private final String password = "Password";
  private final String expectedUTF8ByteArrayHexString = "41E2809C42C389E2809D";
  private final String expectedEncryptedByteArrayHexString = "26C65886EBF5B321C4FE";
  private final String expectedEncryptedHash = "B4F2BB734936F225CAE10FC5B697EBEC";
  /**
   * Holds the same bytes as expectedEncryptedByteArrayHexString, so the decrypt test and the
   * encrypt test pin the same ciphertext.
   */
  private final byte[] testInputByteArray = new byte[]{0x26,(byte)0xC6,0x58,(byte)0x86,(byte)0xEB,(byte)0xF5,(byte)0xB3,0x21,(byte)0xC4,(byte)0xFE};
  private final String testSomeString = "abcde A“BÉ” 12345";


  public static void main(String[] args) {
    TestRunner.run(CryptoTest.class);
  }


  public CryptoTest(String arg0) {
    super(arg0);
  }


  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public final void testEncryptAndDecryptOfSomeBigString() {
    byte[] ba = null;
    String s = null;
    Crypto c = new Crypto();
    String hash = null;

    StringBuffer sb = new StringBuffer();
    // Repeats the text 1000 times, so the round trip is exercised on a long input and not only on
    // the short fixed string.
    for (int i = 0; i < 1000; i++) {
      sb.append(this.testSomeString);
    }
    String aBigString = sb.toString();
    // Uses the same password, charset and flags on both sides, and the hash is computed from the
    // ciphertext bytes.
    ba = c.encrypt(this.password, aBigString, "UTF-8", true, false);
    hash = Crypto.generateHash(ba);
    s = c.checkHashAndDecrypt(this.password, hash, ba, "UTF-8", true, false);
    assertEquals(aBigString, s);


  }


  /**
   * Test method for 'com.evdemex.util.CryptoLE.Crypto.checkHashAndDecrypt(String, String, byte[], String, boolean, boolean)'
   */
  public final void testCheckHashAndDecryptStringStringByteArrayStringBooleanBoolean() {
    String s = null;
    Crypto c = new Crypto();


    // Passes only if the stored ciphertext, its hash and the password still agree with the current
    // cipher.
    s = c.checkHashAndDecrypt(this.password, this.expectedEncryptedHash, this.testInputByteArray, "UTF-8", true, false);

    assertEquals(this.testInputString, s);

  }

  /**
   * Test method for 'com.evdemex.util.CryptoLE.Crypto.encrypt(String, String, String, boolean, boolean)'
   */
  public final void testEncryptStringStringStringBooleanBoolean() {
    byte[] ba = null;
    String s = null;
    Crypto c = new Crypto();
    String hash = null;

    ba = c.encrypt(this.password, this.testInputString, "UTF-8", true, false);
    hash = Crypto.generateHash(ba);
    s = Crypto.byteArrayToHexString(ba);
    // The result is printed before each assertion, so the actual value shows when a check fails.
    System.out.println(s);
    assertEquals(this.expectedEncryptedByteArrayHexString, s);
    System.out.println(hash);
    assertEquals(this.expectedEncryptedHash, hash);
  }

  /**
   * Test method for 'com.evdemex.util.CryptoLE.Crypto.byteArrayToHexString(byte[])'
   */
  public final void testByteArrayToHexString() {
    byte[] ba = null;
    try {
      ba = this.testInputString.getBytes("UTF-8");
    } catch (Exception e) {
    }
    String s = Crypto.byteArrayToHexString(ba);
    System.out.println(s);
    assertEquals(this.expectedUTF8ByteArrayHexString, s);

    //code coverage -- test passing null as parameter to byteArrayToHexString()
    ba = null;
    // A null array must give null, not an empty string.
    s = Crypto.byteArrayToHexString(ba);
    System.out.println(s);
    assertNull("null string expected", s);

  }

}
