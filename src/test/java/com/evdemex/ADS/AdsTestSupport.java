package com.evdemex.ADS;

import com.evdemex.util.CryptoLE.Crypto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;

/**
 * Shared by the tests: a fake ADS server on localhost that answers each METHOD with what a
 * test gives it and records what it received, and the applet created as a browser host does.
 */
public abstract class AdsTestSupport
{
  /** One request the fake server received. */
  public static class Request
  {
    public String method;
    public String query;
    /** The decoded requestXML of a POST, or null. */
    public String requestXml;

    public boolean has(String param)
    {
      // Wrapping in & makes only whole pairs match, so "ID=x" does not match "LSID=x". The query
      // is raw, so values must be given URL-encoded, as in "CONTENT=text%2fplain".
      return ("&" + query + "&").indexOf("&" + param + "&") != -1;
    }
  }

  protected HttpServer server;
  protected String url;
  protected final List<Request> requests = new ArrayList<Request>();
  private final Hashtable<String, Object[]> answers = new Hashtable<String, Object[]>();
  protected File bank;
  protected Properties params = new Properties();
  protected Communicator applet;

  @Before
  public void startServer() throws Exception
  {
    // Port 0 lets the system pick a free port; url is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    url = "http://localhost:" + server.getAddress().getPort() + "/ads";
    bank = Files.createTempDirectory("bank").toFile();
    String[] defaults = {"DEBUG_LEVEL", "0", "ADS_SVC_URL", url, "CONTROL_MODE", "1", "SECURITY_TYPE", "S",
        "ID", "lsid1", "TOKEN", "tok", "SCID", "sc1", "IS_DATA_ENCRYPTED", "0", "TRANSMIT_TIMEOUT_SECONDS", "5",
        "TRANSMIT_INTERVAL_SECONDS", "60", "OBJECT_BANK_PATH", bank.getPath(), "TRANSMIT_MAX_RETRY_TIME", "1",
        "DOWNLOAD_MAX_RETRY_TIME", "1", "TRANSMIT_MAX_RETRY_COUNT", "1", "RESTART_NUMBER", "0"};
    set(defaults);
  }

  @After
  public void stopAll()
  {
    // The applet is destroyed while the server still answers, so anything it sends on destroy
    // arrives.
    if (applet != null)
      applet.destroy();
    server.stop(0);
  }

  /** Sets applet parameters as name, value pairs; a null value removes the parameter. */
  protected void set(String... nameValues)
  {
    // nameValues must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < nameValues.length; i += 2)
    {
      if (nameValues[i + 1] == null)
        params.remove(nameValues[i]);
      else
        params.setProperty(nameValues[i], nameValues[i + 1]);
    }
  }

  /**
   * Creates the applet with the parameters, as the browser's plug-in does, and calls init();
   * an applet started before is destroyed first.
   */
  protected Communicator startApplet(String... nameValues)
  {
    if (applet != null)
      applet.destroy();
    set(nameValues);
    // p is the same Properties object, so values set later are seen by later getParameter calls.
    final Properties p = params;
    applet = new Communicator();
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      // There is no document base, code base or context; the applet has to start without them.
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return p.getProperty(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    applet.init();
    applet.start();
    return applet;
  }

  /** The server answers METHOD (or "GetItemPackage:<item id>") with this status, type and body. */
  protected void answer(String key, int status, String contentType, byte[] body)
  {
    answers.put(key, new Object[] {Integer.valueOf(status), contentType, body});
  }

  protected void answer(String key, String xml)
  {
    answer(key, 200, "text/xml", utf8(xml));
  }

  private void handle(HttpExchange ex) throws java.io.IOException
  {
    Request r = new Request();
    r.query = ex.getRequestURI().getRawQuery();
    for (String pair : r.query.split("&"))
      if (pair.startsWith("METHOD="))
        r.method = pair.substring(7);
    String body = new String(readAll(ex.getRequestBody()), "UTF-8");
    // Only a form body starting with requestXML is decoded; any other body leaves requestXml null.
    if (body.startsWith("requestXML="))
      r.requestXml = URLDecoder.decode(body.substring(11), "UTF-8");
    // The server thread adds requests while the test thread reads them through received().
    synchronized (requests)
    {
      requests.add(r);
    }
    // The captured ITEM_ID value is the lookup suffix: "METHOD=GetItemPackage&ITEM_ID=i1" gives
    // "i1" and the key "GetItemPackage:i1". Without ITEM_ID the whole query is returned, no such
    // key exists, and the plain METHOD answer is used.
    String item = r.query.replaceAll(".*ITEM_ID=([^&]*).*", "$1");
    Object[] a = answers.get(r.method + ":" + item);
    if (a == null)
      a = answers.get(r.method);
    if (a == null)
      a = new Object[] {Integer.valueOf(404), "text/plain", utf8("unknown")};
    byte[] out = (byte[]) a[2];
    ex.getResponseHeaders().set("Content-Type", (String) a[1]);
    // In HttpServer a length of 0 means chunked, so an empty body is sent as -1 (no body).
    ex.sendResponseHeaders(((Integer) a[0]).intValue(), out.length == 0 ? -1 : out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  /**
   * Serves assessment A1 encrypted, as IS_DATA_ENCRYPTED=1 expects: the manifest under key MK
   * with its hash, and a key ring holding item key IK under id k1. Returns the manifest bytes.
   */
  protected byte[] serveEncrypted(String manifest)
  {
    // The hash is taken over the encrypted bytes, as the applet checks the data as received.
    byte[] m = encrypt("MK", manifest);
    answer("StartADSSession", "<r><ads_token>T1</ads_token></r>");
    answer("GetAsmtManifestKeyAndHash", "<r><asmt_encr_key>MK</asmt_encr_key><asmt_hash>" + hash(m) + "</asmt_hash></r>");
    // The key ring is itself encrypted with the manifest key MK.
    answer("GetAsmtKeyRing", 200, "binary/octet-stream", encrypt("MK", "<keys><k id=\"k1\" val=\"IK\"/></keys>"));
    answer("GetAsmtManifest", 200, "binary/octet-stream", m);
    return m;
  }

  /** Serves an item encrypted with IK (key id k1); returns the bytes sent. */
  protected byte[] serveEncryptedItem(String id, String xml)
  {
    byte[] b = encrypt("IK", xml);
    answer("GetItemPackage:" + id, 200, "binary/octet-stream", b);
    return b;
  }

  /** The requests received so far for this METHOD. */
  protected List<Request> received(String method)
  {
    List<Request> list = new ArrayList<Request>();
    synchronized (requests)
    {
      for (Request r : requests)
        if (method.equals(r.method))
          list.add(r);
    }
    return list;
  }

  /** Waits up to ten seconds for at least count requests for this METHOD. */
  protected List<Request> awaitRequests(String method, int count) throws InterruptedException
  {
    // 100 polls of 100 ms make ten seconds. The result may still hold fewer than count, so callers
    // check the size.
    for (int i = 0; i < 100 && received(method).size() < count; i++)
      Thread.sleep(100);
    return received(method);
  }

  protected static byte[] utf8(String s)
  {
    try
    {
      return s.getBytes("UTF-8");
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected static byte[] encrypt(String key, String text)
  {
    return new Crypto().encrypt(key, text, "UTF-8", true, false);
  }

  protected static String hash(byte[] data)
  {
    return Crypto.generateHash(data);
  }

  static byte[] readAll(InputStream in) throws java.io.IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    // read returns -1 at the end of the stream, which ends the loop.
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    return out.toByteArray();
  }
}
