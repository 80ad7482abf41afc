/*
 * Checks how runtime data reaches the server as SaveTSD posts. updateRuntimeXML outside a session
 * posts at once and reports failure through getErrorInfo, while appendRuntimeXML inside a session
 * queues data until transmitDataASAP or destroy sends it, with failures in getAsyncErrorInfo.
 * Heartbeats start only after enableBGHeartbeats, and destroy must leave no worker thread running.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** Runtime data, heartbeats and shutting down: the background work. */
public class RuntimeDataTest extends AdsTestSupport
{
  /**
   * A save answer whose tsd status is OK.
   */
  static final String SAVED = "<adssvc_response><tsd status=\"OK\"/></adssvc_response>";

  private void serveSession()
  {
    answer("StartADSSession", "<r><ads_token>T1</ads_token></r>");
    answer("GetAsmtManifest", "<manifest/>");
    answer("SaveTSD", SAVED);
  }

  @Test
  public void updateOutsideSessionPostsAtOnce() throws Exception
  {
    answer("SaveTSD", SAVED);
    startApplet();

    applet.updateRuntimeXML("k", "<answer>1</answer>");
    List<Request> saved = received("SaveTSD");
    assertEquals(1, saved.size());
    // The tsd carries lsid and scid from the ID and SCID parameters, and mseq 0 with
    // RESTART_NUMBER 0.
    assertTrue(saved.get(0).requestXml.contains("<tsd lsid=\"lsid1\" scid=\"sc1\" mseq=\"0\"> \n<answer>1</answer></tsd>"));
    assertEquals("", applet.getAsyncErrorInfo());

    answer("SaveTSD", 500, "text/xml", utf8("<error/>"));
    applet.updateRuntimeXML("k", "<answer>2</answer>");
    // Outside a session a failed save shows at once in getErrorInfo as 0017.
    assertEquals("0017,", applet.getErrorInfo());
  }

  @Test
  public void appendedDataIsBatchedInSession() throws Exception
  {
    serveSession();
    // With RESTART_NUMBER 2 the first batch goes out with mseq 2000000.
    startApplet("RESTART_NUMBER", "2");
    applet.initiateASMT("A1", "0", null);

    applet.appendRuntimeXML("ans", "<a>1</a>");
    applet.appendRuntimeXML("ans", "<a>2</a>");
    assertEquals(0, received("SaveTSD").size());
    applet.transmitDataASAP();
    // The count is read straight after the call, so the test relies on transmitDataASAP posting
    // before it returns.
    List<Request> saved = received("SaveTSD");
    assertEquals(1, saved.size());
    String xml = saved.get(0).requestXml;
    assertTrue(xml, xml.contains("ads_token=\"T1\"") && xml.contains("mseq=\"2000000\""));
    // Both appends travel in one tsd, each followed by a newline.
    assertTrue(xml, xml.contains("<a>1</a>\n<a>2</a>\n</tsd>"));

    answer("SaveTSD", 500, "text/xml", utf8("<error/>"));
    applet.appendRuntimeXML("ans", "<a>3</a>");
    applet.transmitDataASAP();
    // A failed batch ends the async codes with 0019; its data is kept and goes out with the next
    // successful transmit.
    assertTrue(applet.getAsyncErrorInfo().endsWith("0019,"));
    answer("SaveTSD", SAVED);
    int sent = received("SaveTSD").size();
    applet.transmitDataASAP();
    saved = received("SaveTSD");
    assertEquals(sent + 1, saved.size());
    assertTrue(saved.get(sent).requestXml.contains("<a>3</a>"));
  }

  @Test
  public void saveNotOkIsAsyncError() throws Exception
  {
    answer("SaveTSD", "<adssvc_response><tsd status=\"FAILED\"/></adssvc_response>");
    startApplet();

    applet.updateRuntimeXML("k", "<a/>");
    // A tsd status other than OK leaves 0042 until resetAsyncErrorInfo clears the async codes.
    assertEquals("0042,", applet.getAsyncErrorInfo());
    applet.resetAsyncErrorInfo();
    assertEquals("", applet.getAsyncErrorInfo());
  }

  @Test
  public void heartbeatsAreSentOnceEnabled() throws Exception
  {
    answer("HeartBeat", "<adssvc_response method=\"heartbeat\" status=\"ok\"/>");
    startApplet("TRANSMIT_INTERVAL_SECONDS", "1");

    // With a one-second interval, 1.5 s pass with no heartbeat, showing beats wait for
    // enableBGHeartbeats.
    Thread.sleep(1500);
    assertEquals(0, received("HeartBeat").size());
    applet.enableBGHeartbeats("1");
    List<Request> beats = awaitRequests("HeartBeat", 2);
    assertTrue(beats.size() >= 2);
    // The TOKEN parameter is sent as lms_token and the session id as lsid.
    assertTrue(beats.get(0).requestXml.contains("lms_token=\"tok\" lsid=\"lsid1\""));
    assertEquals("", applet.getAsyncErrorInfo());
  }

  @Test
  public void heartbeatNotOkIsAsyncError() throws Exception
  {
    answer("HeartBeat", "<adssvc_response method=\"heartbeat\" status=\"busy\"/>");
    startApplet("TRANSMIT_INTERVAL_SECONDS", "1");

    applet.enableBGHeartbeats("1");
    awaitRequests("HeartBeat", 1);
    // Polled for up to five seconds, since the heartbeat's answer is handled apart from the test's
    // thread.
    for (int i = 0; i < 50 && applet.getAsyncErrorInfo().length() == 0; i++)
      Thread.sleep(100);
    assertTrue(applet.getAsyncErrorInfo().startsWith("0018,"));
  }

  @Test
  public void destroyFlushesAndEndsWorkerThreads() throws Exception
  {
    serveSession();
    // Threads alive before the applet starts are noted so only those it creates are counted.
    Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    startApplet();
    applet.initiateASMT("A1", "0", null);
    applet.appendRuntimeXML("ans", "<a>1</a>");

    applet.destroy();
    // Cleared so that stopAll does not destroy the applet again.
    applet = null;
    // destroy must post the appended data before returning, as the count is read at once.
    assertEquals(1, received("SaveTSD").size());
    Set<Thread> workers = new HashSet<Thread>();
    for (int i = 0; i < 30; i++)
    {
      workers.clear();
      // New threads with default "Thread-" names must all end within about three seconds.
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (!before.contains(t) && t.getName().startsWith("Thread-"))
          workers.add(t);
      if (workers.isEmpty())
        break;
      Thread.sleep(100);
    }
    assertEquals(new HashSet<Thread>(), workers);
  }
}
