/*
 * Runs the applet with CONTROL_MODE 2, where assessments and items live as files in the object
 * bank folder. A download copies the manifest and item bytes as served into the bank, and delivery
 * later reads them back without asking the server. Hashes are checked against the bank copies, and
 * readTextFile must stay inside the bank folder.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** CONTROL_MODE 2: downloads into the object bank, delivery from it, and readTextFile. */
public class ObjectBankTest extends AdsTestSupport
{
  /**
   * Files are named after the assessment or item id plus .xml, directly under the bank folder.
   */
  private byte[] inBank(String name) throws Exception
  {
    return Files.readAllBytes(new File(bank, name).toPath());
  }

  private void putInBank(String name, byte[] data) throws Exception
  {
    File f = new File(bank, name);
    // The readTextFile test needs a subfolder, so parent folders are made first.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
  }

  @Test
  public void downloadFillsObjectBank() throws Exception
  {
    byte[] manifest = serveEncrypted("<manifest/>");
    byte[] one = serveEncryptedItem("i1", "<item>1</item>");
    byte[] two = serveEncryptedItem("i2", "<item>2</item>");
    startApplet("CONTROL_MODE", "2", "IS_DATA_ENCRYPTED", "1");

    // Mode "2" downloads; the manifest is still decrypted and readable afterwards.
    assertEquals("OK", applet.initiateASMT("A1", "2", null));
    assertEquals("<manifest/>", applet.getDecryptedASMTXml());
    assertEquals("", applet.downloadItem("i1", hash(one)));
    assertEquals("", applet.downloadItem("i2", hash(two)));
    // Downloading i1 again returns "" with no new request: three downloads make only two
    // GetItemPackage requests.
    assertEquals("", applet.downloadItem("i1", hash(one)));
    assertEquals(2, received("GetItemPackage").size());
    // The bank holds the encrypted bytes exactly as served, not decrypted text.
    assertArrayEquals(manifest, inBank("A1.xml"));
    assertArrayEquals(one, inBank("i1.xml"));
    assertArrayEquals(two, inBank("i2.xml"));

    // Against the hash BAD the existing i2 fails its check; the call returns the codes, and the
    // bank file keeps its earlier content.
    assertEquals("0030,0036,", applet.downloadItem("i2", "BAD"));
    assertArrayEquals(two, inBank("i2.xml"));
    applet.closeASMT();

    assertTrue(applet.getDownloadLogContents().contains("Opening Assessment in download mode"));
    File log = new File(applet.getDownloadLogPath());
    // The download log lands in the bank folder; the loop waits up to five seconds for it to
    // exist.
    assertEquals(bank.getCanonicalFile(), log.getParentFile().getCanonicalFile());
    for (int i = 0; i < 50 && !log.exists(); i++)
      Thread.sleep(100);
    assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Existing file failed hash check"));
  }

  @Test
  public void deliveryReadsObjectBank() throws Exception
  {
    byte[] manifest = serveEncrypted("<manifest/>");
    // The server's manifest answer is 404, so opening can only succeed from the bank copy, and no
    // manifest or item request may arrive.
    answer("GetAsmtManifest", 404, "text/plain", utf8("gone"));
    byte[] item = encrypt("IK", "<item>Ü</item>");
    putInBank("A1.xml", manifest);
    putInBank("i1.xml", item);
    startApplet("CONTROL_MODE", "2", "IS_DATA_ENCRYPTED", "1");

    assertEquals("OK", applet.initiateASMT("A1", "0", null));
    assertEquals("<manifest/>", applet.getDecryptedASMTXml());
    assertEquals("<item>&#220;</item>", applet.getDecryptedItemPkgXml("i1", hash(item), "k1"));
    assertEquals(0, received("GetAsmtManifest").size());
    assertEquals(0, received("GetItemPackage").size());
  }

  @Test
  public void bankFileFailingItsHashIsRefused() throws Exception
  {
    answer("GetAsmtManifest", "<manifest/>");
    putInBank("A1.xml", utf8("<manifest/>"));
    // The bank copy of i1 differs from the bytes the hash below was taken over.
    putInBank("i1.xml", utf8("<item>changed</item>"));
    startApplet("CONTROL_MODE", "2");
    applet.initiateASMT("A1", "1", null);

    try
    {
      applet.getDecryptedItemPkgXml("i1", hash(utf8("<item/>")), "");
    }
    catch (NullPointerException expected)
    {
    }
    assertEquals("0030,0020,", applet.getErrorInfo());
  }

  @Test
  public void readTextFileStaysInObjectBank() throws Exception
  {
    putInBank("notes/a.txt", utf8("héllo"));
    startApplet();

    assertEquals("héllo", applet.readTextFile("notes/a.txt"));
    assertEquals("", applet.getErrorInfo());
    // A path climbing out with ".." and a missing file both yield "" and 0043; getErrorInfo holds
    // only the latest call's codes.
    assertEquals("", applet.readTextFile("../outside.txt"));
    assertEquals("0043,", applet.getErrorInfo());
    assertEquals("", applet.readTextFile("missing.txt"));
    assertEquals("0043,", applet.getErrorInfo());
  }
}
