/*
 * Starts the applet with varied parameter sets and checks the codes init leaves in getErrorInfo
 * and the values its getters report. Settings are then changed through the setters a page calls,
 * and the next server request shows what they carry.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import org.junit.Test;

/** init() with its parameters, and the settings a page changes later. */
public class StartTest extends AdsTestSupport
{
  @Test
  public void initReadsFullParameterSet() throws Exception
  {
    startApplet("CONTROL_MODE", "2", "IS_DATA_ENCRYPTED", "1");

    assertEquals("", applet.getErrorInfo());
    assertEquals("1", applet.isAppletInited());
    assertEquals(url, applet.getAdsSvcURL());
    assertEquals("2", applet.getControlMode());
    assertEquals("1", applet.getEncryption());
    assertEquals("sc1", applet.getSCID());
  }

  @Test
  public void earlyAccessRuntimeStarts() throws Exception
  {
    String version = System.getProperty("java.version");
    // An early-access java.version such as "17-ea" must not make init report an error; the
    // property is restored even if startup throws.
    System.setProperty("java.version", "17-ea");
    try
    {
      startApplet();
    }
    finally
    {
      System.setProperty("java.version", version);
    }
    assertEquals("", applet.getErrorInfo());
  }

  @Test
  public void badParametersLeaveCodes() throws Exception
  {
    // Nine unparseable values leave nine codes; the other defaults stay valid.
    startApplet("DEBUG_LEVEL", "x", "ADS_SVC_URL", "no url", "CONTROL_MODE", "x", "IS_DATA_ENCRYPTED", "x",
        "TRANSMIT_TIMEOUT_SECONDS", "x", "TRANSMIT_INTERVAL_SECONDS", "x", "TRANSMIT_MAX_RETRY_TIME", "x",
        "TRANSMIT_MAX_RETRY_COUNT", "x", "RESTART_NUMBER", "x");
    assertEquals("0001,0002,0003,0004,0005,0006,0009,0010,0035,", applet.getErrorInfo());
  }

  @Test
  public void localModeNeedsObjectBank() throws Exception
  {
    // A null value removes OBJECT_BANK_PATH, so CONTROL_MODE 2 starts without a bank folder.
    startApplet("CONTROL_MODE", "2", "OBJECT_BANK_PATH", null);
    assertEquals("0008,0029,", applet.getErrorInfo());
  }

  @Test
  public void settersParseTheirValues() throws Exception
  {
    answer("GetReport", "<r/>");
    startApplet();

    // A rejected value leaves its code and keeps the previous setting: debug level "0", the URL
    // unchanged.
    applet.setDebugLevel("x");
    assertEquals("0001,", applet.getErrorInfo());
    assertEquals("0", applet.getDebugLevel());
    applet.setAdsSvcURL("no url");
    assertEquals("0002,", applet.getErrorInfo());
    assertEquals(url, applet.getAdsSvcURL());
    applet.setControlMode("5");
    assertEquals("0012,", applet.getErrorInfo());
    applet.setEncryption("x");
    assertEquals("0004,", applet.getErrorInfo());
    // A value of -1 is accepted and reads back as "1".
    applet.setEncryption("-1");
    assertEquals("1", applet.getEncryption());
    applet.setTransmitTimeoutSecond("x");
    assertEquals("0005,", applet.getErrorInfo());
    applet.setTransmitMaxRetryCount("x");
    assertEquals("0010,", applet.getErrorInfo());

    // These take effect on the next request, whose ID, TOKEN and TYPE carry the new values.
    applet.setLMSSessionId("l2");
    applet.setToken("t2");
    applet.setSecurityType("X");
    applet.getDataFromServer("GetReport", null);
    assertTrue(received("GetReport").get(0).has("ID=l2&TOKEN=t2&TYPE=X"));
  }
}
