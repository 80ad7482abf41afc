/*
 * Drives initiateASMT through each mode used here, with the fake server from AdsTestSupport
 * answering each METHOD, and checks the requests sent, the codes getErrorInfo returns and the XML
 * handed back. Item tests then fetch a package and check that its image asset was written to a
 * temp file and linked in, and that cleanupAssets, finalCleanup and deleteTempAssetFiles remove
 * such files. Answers set before startApplet stay in force for the whole test, also across a
 * second startApplet.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Opening an assessment, its manifest, its items and closing them, from the server. */
public class AssessmentTest extends AdsTestSupport
{
  /**
   * Base64 text used as the image content; the encrypted-item test compares the file written for
   * the image with these bytes decoded.
   */
  static final String PNG = "iVBORw0KGgo=";

  /**
   * The body refers to its asset through image_widget and holds non-ASCII letters and a plus sign,
   * so one package exercises escaping, asset extraction and linking.
   */
  static String item(String id, String assetId)
  {
    return "<item id=\"" + id + "\"><assets><image id=\"" + assetId + "\" type=\"image/png\">" + PNG
        + "</image></assets><body>Größe + <image_widget image_ref=\"" + assetId + "\"/></body></item>";
  }

  /** The temp file an item's image_widget is linked to. */
  static File linkedFile(String xml) throws Exception
  {
    // The applet gives image_widget a src file URL; the first such URL is taken, and a failed find
    // shows the whole XML.
    Matcher m = Pattern.compile("src=\"(file:[^\"]+)\"").matcher(xml);
    assertTrue(xml, m.find());
    return new File(new URL(m.group(1)).getFile());
  }

  @Test
  public void regularSessionOpensEncryptedAssessment() throws Exception
  {
    // serveEncrypted keys the manifest with MK and the key ring with item key IK under k1, which
    // IS_DATA_ENCRYPTED=1 makes the applet fetch and decrypt.
    serveEncrypted("<manifest id=\"A1\"/>");
    startApplet("IS_DATA_ENCRYPTED", "1");

    // Mode "0" opens a session: restart token R9 must reach StartADSSession, and the ads_token T1
    // in its answer becomes the session token.
    assertEquals("OK", applet.initiateASMT("A1", "0", "R9"));
    assertEquals("T1", applet.getADSSessionToken());
    Request start = received("StartADSSession").get(0);
    assertTrue(start.has("ASMT=A1") && start.has("ID=lsid1") && start.has("TOKEN=tok") && start.has("RESTART_ADS_TOKEN=R9"));
    assertEquals(1, received("GetAsmtKeyRing").size());
    assertTrue(received("GetAsmtManifest").get(0).has("TYPE=S"));
    assertEquals("<manifest id=\"A1\"/>", applet.getDecryptedASMTXml());
  }

  @Test
  public void sessionFailuresAreReported() throws Exception
  {
    answer("StartADSSession", "<r/>");
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // At DEBUG_LEVEL 1 the applet names its log file on System.err; the stream is captured only
    // during startup and restored in finally.
    System.setErr(new PrintStream(out, true));
    try
    {
      startApplet("DEBUG_LEVEL", "1", "TOKEN", "secret9");
    }
    finally
    {
      System.setErr(err);
    }
    assertEquals("ERROR: Unable to start ADS session", applet.initiateASMT("A1", "0", "R9"));
    assertEquals("0015,", applet.getErrorInfo());
    // The path is cut out after "Log file: ", and the file is re-read every 100 ms, up to about
    // five seconds, until the code appears.
    File log = new File(out.toString().replaceAll("(?s).*Log file: (\\S+).*", "$1"));
    String text = "";
    for (int i = 0; i < 50 && !text.contains("0015"); i++, Thread.sleep(100))
      text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    // Tokens in the logged request URL must appear as ***, and the TOKEN value nowhere.
    assertTrue(text, text.contains("TOKEN=***&RESTART_ADS_TOKEN=***") && !text.contains("secret9"));

    answer("StartADSSession", "<r><ads_token>T1</ads_token></r>");
    // Only the key-and-hash call fails, with a 500, while TRANSMIT_MAX_RETRY_COUNT keeps its
    // default 1.
    answer("GetAsmtManifestKeyAndHash", 500, "text/xml", utf8("<error/>"));
    startApplet("IS_DATA_ENCRYPTED", "1");
    assertEquals("ERROR: Unknown", applet.initiateASMT("A1", "0", null));
    // One call can leave several codes, each comma-terminated, in the order reported; the first
    // two match what a 500 leaves in ServerQueryTest.
    assertEquals("0027,0036,0023,", applet.getErrorInfo());
  }

  @Test
  public void previewStartsNoSession() throws Exception
  {
    answer("GetAsmtManifest", "<manifest/>");
    startApplet();

    // Mode "1" opens without a session, so the session token stays null.
    assertEquals("OK", applet.initiateASMT("A1", "1", null));
    assertEquals(0, received("StartADSSession").size());
    assertNull(applet.getADSSessionToken());
  }

  @Test
  public void proctorDownloadTranslatesNameToId() throws Exception
  {
    // Mode "3" first asks GetOBAsmt to turn the name FinalExam into id X7, then fetches the
    // manifest under X7.
    answer("GetOBAsmt", "<r><asmt_id>X7</asmt_id></r>");
    answer("GetAsmtManifest", "<manifest/>");
    startApplet();

    assertEquals("OK", applet.initiateASMT("FinalExam", "3", null));
    assertTrue(received("GetOBAsmt").get(0).has("AA_ASMT_ID=FinalExam"));
    assertTrue(received("GetAsmtManifest").get(0).has("ASMT=X7"));
  }

  @Test
  public void manifestIsNormalised() throws Exception
  {
    // Whitespace between tags is dropped, each run of spaces around "+" shrinks to one, and "+"
    // becomes &#43;, giving "A &#43; B".
    answer("GetAsmtManifest", "<manifest>\n\t<title>A  +  B</title>\r\n</manifest>");
    startApplet();

    applet.initiateASMT("A1", "1", null);
    assertEquals("<manifest><title>A &#43; B</title></manifest>", applet.getDecryptedASMTXml());
  }

  @Test
  public void encryptedItemImageIsWrittenLinkedAndCleanedUp() throws Exception
  {
    serveEncrypted("<manifest/>");
    // The hash passed later is that of the encrypted bytes as served; k1 names the item key IK in
    // the key ring.
    byte[] sent = serveEncryptedItem("i1", item("i1", "a1"));
    startApplet("IS_DATA_ENCRYPTED", "1");
    applet.initiateASMT("A1", "0", null);

    String xml = applet.getDecryptedItemPkgXml("i1", hash(sent), "k1");
    assertEquals("", applet.getErrorInfo());
    // Non-ASCII letters and the plus sign come back as numeric references: ö as &#246;, ß as
    // &#223;.
    assertTrue(xml, xml.contains("Gr&#246;&#223;e &#43; "));
    // The assets block is taken out; its image now lives in the temp file the widget links to.
    assertFalse(xml.contains("<assets>"));
    File image = linkedFile(xml);
    assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(image.toPath()));

    applet.cleanupAssets("i1");
    assertFalse(image.exists());
  }

  @Test
  public void plainItemFromServer() throws Exception
  {
    // With encryption off the package is plain UTF-8, its hash is over those bytes, and the key id
    // is empty.
    byte[] sent = utf8(item("i1", "a1"));
    answer("GetAsmtManifest", "<manifest/>");
    answer("GetItemPackage:i1", 200, "text/xml", sent);
    startApplet();
    applet.initiateASMT("A1", "1", null);

    String xml = applet.getDecryptedItemPkgXml("i1", hash(sent), "");
    assertEquals("", applet.getErrorInfo());
    assertTrue(linkedFile(xml).exists());
    assertTrue(xml.contains("Gr&#246;&#223;e"));

    // The call may end in a NullPointerException here; either way only the error code it leaves is
    // checked.
    try
    {
      applet.getDecryptedItemPkgXml("i1", hash(utf8("other")), "");
    }
    catch (NullPointerException expected)
    {
    }
    assertTrue(applet.getErrorInfo(), applet.getErrorInfo().startsWith("0030,"));
  }

  @Test
  public void closingDeletesOnlyImagesNoOpenItemUses() throws Exception
  {
    // Both items use asset id a1, so they share one temp file for the image.
    byte[] one = utf8(item("i1", "a1"));
    byte[] two = utf8(item("i2", "a1"));
    answer("GetAsmtManifest", "<manifest/>");
    answer("GetItemPackage:i1", 200, "text/xml", one);
    answer("GetItemPackage:i2", 200, "text/xml", two);
    startApplet();
    applet.initiateASMT("A1", "1", null);

    File shared = linkedFile(applet.getDecryptedItemPkgXml("i1", hash(one), ""));
    assertEquals(shared, linkedFile(applet.getDecryptedItemPkgXml("i2", hash(two), "")));
    // The shared file survives cleanup of i1 because i2 still uses it, and goes with the cleanup
    // of the last item using it.
    applet.cleanupAssets("i1");
    assertTrue(shared.exists());
    applet.cleanupAssets("i2");
    assertFalse(shared.exists());

    File again = linkedFile(applet.getDecryptedItemPkgXml("i1", hash(one), ""));
    applet.finalCleanup();
    assertFalse(again.exists());

    // A file created here with the same prefix, never opened by the applet, must still be removed
    // by deleteTempAssetFiles.
    File stray = File.createTempFile("~ADS~asset~", ".png");
    applet.deleteTempAssetFiles();
    assertFalse(stray.exists());

    // After flushAllDataAndEndBGThread the assessment counts as closed, so opening again succeeds,
    // unlike the refusal below.
    applet.flushAllDataAndEndBGThread();
    assertEquals("OK", applet.initiateASMT("A1", "1", null));
  }

  @Test
  public void secondAssessmentIsRefusedWhileOneIsOpen() throws Exception
  {
    answer("GetAsmtManifest", "<manifest/>");
    startApplet();

    assertEquals("OK", applet.initiateASMT("A1", "1", null));
    assertEquals("ERROR: Assessment already open", applet.initiateASMT("A2", "1", null));
    assertEquals("0014,", applet.getErrorInfo());
  }
}
