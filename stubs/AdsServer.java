/*
 * Stand-in for the assessment delivery service (ADS), a server that can't be had here. Not part
 * of the product, and not built by Maven: run it as a single source file.
 *
 *   java stubs/AdsServer.java PORT ASSESSMENTS_FOLDER [--encrypted]
 *
 * It listens on localhost at PORT and answers the requests the Communicator sends, as it reads
 * them. Each folder in ASSESSMENTS_FOLDER is an assessment, named by its id, holding one file a
 * item (<item id>.xml); proctor-names.properties there maps proctor names to ids (GetOBAsmt).
 * The manifest is built from the folder: each item with the hash of the bytes served and its
 * key id. With --encrypted the manifest and items are served RC4-encrypted (keyed with the MD5
 * of the key string) under keys made at start, the item keys in a key ring encrypted with the
 * manifest key; hashes are MD5 in upper-case hex. SaveTSD keeps each tsd's content per session
 * id (lsid) and prints it; getconsolidatedrestartdata gives it back, GetFeedbackData reports on
 * it. An unknown method, assessment or item gets HTTP 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdsServer
{
  /** What is served for one assessment: the bytes as sent, with their keys. */
  static class Assessment
  {
    String manifestKey = UUID.randomUUID().toString();
    byte[] manifest;
    byte[] keyRing;
    Map<String, byte[]> items = new HashMap<String, byte[]>();
  }

  /** One saved tsd. */
  static class Saved
  {
    String scid, mseq, content;
  }

  static File folder;
  static boolean encrypted;
  static final Map<String, Assessment> assessments = new HashMap<String, Assessment>();
  static final Map<String, List<Saved>> saved = new HashMap<String, List<Saved>>();

  public static void main(String[] args) throws Exception
  {
    folder = new File(args[1]);
    encrypted = args.length > 2 && args[2].equals("--encrypted");
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/", AdsServer::handle);
    assessmentsServed();
    server.start();
    System.out.println("ADS stand-in on http://localhost:" + args[0] + "/ serving " + folder + (encrypted ? " encrypted" : " plain"));
  }

  static synchronized void handle(HttpExchange ex)
  {
    try
    {
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      byte[] body = readAll(ex.getRequestBody());
      String method = String.valueOf(q.get("METHOD"));
      System.out.println("<- " + method + " " + ex.getRequestURI().getRawQuery());
      Assessment a = q.containsKey("ASMT") ? assessment(q.get("ASMT")) : null;
      String xml = null;
      byte[] binary = null;

      if (method.equals("StartADSSession") && a != null)
        xml = "<adssvc_response><ads_token>" + UUID.randomUUID() + "</ads_token></adssvc_response>";
      else if (method.equals("GetOBAsmt"))
      {
        Properties names = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "proctor-names.properties")))
        {
          names.load(in);
        }
        String id = names.getProperty(String.valueOf(q.get("AA_ASMT_ID")));
        if (id != null)
          xml = "<adssvc_response><asmt_id>" + id + "</asmt_id></adssvc_response>";
      }
      else if (method.equals("GetAsmtManifestKeyAndHash") && a != null && encrypted)
        xml = "<adssvc_response><asmt_encr_key>" + a.manifestKey + "</asmt_encr_key><asmt_hash>" + hash(a.manifest) + "</asmt_hash></adssvc_response>";
      else if (method.equals("GetAsmtKeyRing") && a != null && encrypted)
        binary = a.keyRing;
      else if (method.equals("GetAsmtManifest") && a != null)
        binary = a.manifest;
      else if (method.equals("GetItemPackage"))
      {
        for (Assessment each : assessmentsServed())
          if (each.items.containsKey(q.get("ITEM_ID")))
            binary = each.items.get(q.get("ITEM_ID"));
      }
      else if (method.equals("HeartBeat"))
        xml = "<adssvc_response method=\"heartbeat\" status=\"ok\"/>";
      else if (method.equals("SaveTSD"))
        xml = saveTsd(new String(body, "UTF-8"));
      else if (method.equals("getconsolidatedrestartdata"))
      {
        StringBuffer sb = new StringBuffer("<restart_data lsid=\"" + q.get("ID") + "\">");
        for (Saved s : savedFor(q.get("ID")))
          sb.append(s.content);
        xml = sb.append("</restart_data>").toString();
      }
      else if (method.equals("GetFeedbackData"))
      {
        int count = 0;
        int length = 0;
        String last = "";
        for (Saved s : savedFor(q.get("LSID")))
          if (s.scid.equals(q.get("SCID")))
          {
            count++;
            length += s.content.length();
            last = s.mseq;
          }
        xml = "<feedback lsid=\"" + q.get("LSID") + "\" scid=\"" + q.get("SCID") + "\" saves=\"" + count
            + "\" characters=\"" + length + "\" last_mseq=\"" + last + "\"/>";
      }

      if (xml != null)
        binary = xml.getBytes("UTF-8");
      if (binary == null)
        send(ex, 404, "text/plain", "unknown method, assessment or item".getBytes("UTF-8"));
      else
        send(ex, 200, xml == null && encrypted ? "binary/octet-stream" : "text/xml", binary);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /** Keeps each tsd's content under its lsid; answers status OK for each. */
  static String saveTsd(String form) throws Exception
  {
    String requestXml = URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8");
    NodeList tsds = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(requestXml))).getElementsByTagName("tsd");
    StringBuffer reply = new StringBuffer("<adssvc_response method=\"save_tsd\">");
    for (int i = 0; i < tsds.getLength(); i++)
    {
      Element tsd = (Element) tsds.item(i);
      Saved s = new Saved();
      s.scid = tsd.getAttribute("scid");
      s.mseq = tsd.getAttribute("mseq");
      StringBuffer content = new StringBuffer();
      for (Node n = tsd.getFirstChild(); n != null; n = n.getNextSibling())
        content.append(toXml(n));
      s.content = content.toString().trim();
      savedFor(tsd.getAttribute("lsid")).add(s);
      System.out.println("SaveTSD lsid=" + tsd.getAttribute("lsid") + " scid=" + s.scid + " mseq=" + s.mseq + ": " + s.content);
      reply.append("<tsd lsid=\"").append(tsd.getAttribute("lsid")).append("\" mseq=\"").append(s.mseq).append("\" status=\"OK\"/>");
    }
    return reply.append("</adssvc_response>").toString();
  }

  static List<Saved> savedFor(String lsid)
  {
    List<Saved> list = saved.get(lsid);
    if (list == null)
      saved.put(lsid, list = new ArrayList<Saved>());
    return list;
  }

  static String toXml(Node n) throws Exception
  {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(n), new StreamResult(out));
    return out.toString();
  }

  /** Every assessment folder, read once. */
  static List<Assessment> assessmentsServed() throws Exception
  {
    List<Assessment> list = new ArrayList<Assessment>();
    for (File f : folder.listFiles())
      if (f.isDirectory())
        list.add(assessment(f.getName()));
    return list;
  }

  /** The assessment with this id, read from its folder the first time; null when there is none. */
  static Assessment assessment(String id) throws Exception
  {
    File dir = new File(folder, id);
    if (!assessments.containsKey(id) && dir.isDirectory())
    {
      Assessment a = new Assessment();
      StringBuffer manifest = new StringBuffer("<manifest asmt=\"" + id + "\">");
      StringBuffer ring = new StringBuffer("<keys>");
      File[] files = dir.listFiles();
      java.util.Arrays.sort(files);
      for (File f : files)
      {
        if (!f.getName().endsWith(".xml"))
          continue;
        String itemId = f.getName().substring(0, f.getName().length() - 4);
        String keyId = "k-" + itemId;
        String key = UUID.randomUUID().toString();
        byte[] data = Files.readAllBytes(f.toPath());
        if (encrypted)
          data = rc4(key, data);
        a.items.put(itemId, data);
        ring.append("<k id=\"").append(keyId).append("\" val=\"").append(key).append("\"/>");
        manifest.append("<item id=\"").append(itemId).append("\" hash=\"").append(hash(data))
            .append("\" key_id=\"").append(keyId).append("\"/>");
      }
      a.manifest = manifest.append("</manifest>").toString().getBytes("UTF-8");
      a.keyRing = rc4(a.manifestKey, ring.append("</keys>").toString().getBytes("UTF-8"));
      if (encrypted)
        a.manifest = rc4(a.manifestKey, a.manifest);
      assessments.put(id, a);
    }
    return assessments.get(id);
  }

  static byte[] rc4(String key, byte[] data) throws Exception
  {
    Cipher c = Cipher.getInstance("ARCFOUR");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "ARCFOUR"));
    return c.doFinal(data);
  }

  static String hash(byte[] data) throws Exception
  {
    StringBuffer sb = new StringBuffer();
    for (byte b : MessageDigest.getInstance("MD5").digest(data))
      sb.append(String.format("%02X", b));
    return sb.toString();
  }

  static Map<String, String> query(String raw) throws Exception
  {
    Map<String, String> q = new HashMap<String, String>();
    for (String pair : String.valueOf(raw).split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return q;
  }

  static byte[] readAll(InputStream in) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream os = ex.getResponseBody();
    os.write(body);
    os.close();
  }
}
