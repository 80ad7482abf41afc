/*
 * Calls the applet's synchronous queries against the fake server and checks the query string each
 * builds, the escaping of the answer, and the codes and fatal flag left when the status, content
 * type or connection fails.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import org.junit.Test;

/** Synchronous server queries and the HTTP error paths they rest on. */
public class ServerQueryTest extends AdsTestSupport
{
  @Test
  public void queriesCarrySessionAndParameters() throws Exception
  {
    answer("GetReport", "<report>Ä</report>");
    answer("GetFeedbackData", "<feedback/>");
    answer("getconsolidatedrestartdata", 200, "text/plain", utf8("restart"));
    startApplet();

    // ID, TOKEN and TYPE come first, then the caller's query; Ä comes back as &#196;.
    assertEquals("<report>&#196;</report>", applet.getDataFromServer("GetReport", "A=1"));
    assertTrue(received("GetReport").get(0).has("ID=lsid1&TOKEN=tok&TYPE=S&A=1"));
    assertEquals("<feedback/>", applet.getStudentFeedbackData());
    assertTrue(received("GetFeedbackData").get(0).has("LSID=lsid1&SCID=sc1"));
    assertEquals("restart", applet.getConsolidatedRestartData("Text/Plain"));
    // The content type is lower-cased and URL-encoded: "Text/Plain" is sent as text%2fplain.
    assertTrue(received("getconsolidatedrestartdata").get(0).has("CONTENT=text%2fplain"));
  }

  @Test
  public void emptyMethodIsRefused() throws Exception
  {
    startApplet();

    assertEquals("ERROR", applet.getDataFromServer("", "A=1"));
    assertEquals("0040,", applet.getErrorInfo());
    // An empty METHOD is refused before any request is sent.
    assertTrue(requests.isEmpty());
  }

  /**
   * The timeout bounds the waits between retries.
   */
  @Test(timeout = 30000)
  public void badStatusIsRetriedThenFatal() throws Exception
  {
    answer("GetReport", 500, "text/xml", utf8("<error/>"));
    answer("GetOther", "<ok/>");
    startApplet("TRANSMIT_MAX_RETRY_COUNT", "2");

    assertEquals("false", applet.getFatalHttpErrorEncountered());
    assertEquals("ERROR", applet.getDataFromServer("GetReport", null));
    // With TRANSMIT_MAX_RETRY_COUNT 2 each failed try leaves 0027 and the spent retries add 0036;
    // the flag turns "true", yet a later query still succeeds.
    assertEquals("0027,0027,0036,", applet.getErrorInfo());
    assertEquals(2, received("GetReport").size());
    assertEquals("true", applet.getFatalHttpErrorEncountered());
    assertEquals("<ok/>", applet.getDataFromServer("GetOther", null));
  }

  @Test
  public void wrongContentTypeIsAnError() throws Exception
  {
    answer("GetReport", 200, "application/json", utf8("{}"));
    startApplet();

    assertEquals("ERROR", applet.getDataFromServer("GetReport", null));
    // A 200 answer whose type is not text/xml leaves 0028.
    assertEquals("0028,0036,", applet.getErrorInfo());
  }

  @Test
  public void absentServerIsAnError() throws Exception
  {
    // Stopping the server first makes the connection fail, leaving 0032.
    server.stop(0);
    startApplet();

    assertEquals("ERROR", applet.getDataFromServer("GetReport", null));
    assertEquals("0032,0036,", applet.getErrorInfo());
  }
}
