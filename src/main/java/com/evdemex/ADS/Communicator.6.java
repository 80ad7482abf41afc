package com.evdemex.ADS;

import com.evdemex.util.CryptoLE.Crypto;

import edu.oswego.cs.dl.util.concurrent.Mutex;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Applet that fetches assessment manifests, item packages and key material, collecting numeric
 * error codes in errorInfo as a comma-terminated list, e.g. "0022,0020,".
 */
public class Communicator extends JApplet
{
  private boolean isDataEncrypted;
  private Hashtable keyRing;
  private String errorInfo = "";
  private HTTPComm httpComm;
  private Decryptor decryptor;
  private DebugStream debug;
  private DownloadDebugStream downloadDebug;
  private DocumentBuilder xmlDocBuilder;


  /************************************/
  /** Class to manage data from Local File System **/
  /************************************/

  public class FileComm implements Runnable
  {
    private boolean    isAlive     = true;
    private Mutex      mtxRead     = new Mutex();
    private Mutex      mtxWrite    = new Mutex();
    private byte[]     reply;
    private String     fileName    = "";
    private String     key;
    private String     hash;
    private boolean isDownloadMode;


    /**
     * Both mutexes start held, so run() blocks on mtxWrite until runQuery or kill releases it, and
     * runQuery blocks on mtxRead until run() has produced a reply.
     */
    public FileComm()
    {
      debug.logMessage("Enter: FileComm::FileComm()", 3);
      try
      {
        mtxRead.acquire();
        mtxWrite.acquire();
      }
      catch (Exception e) {}
      debug.logMessage("Exit: FileComm::FileComm()", 3);
    }


    /**
     * Hands a request to the thread running run() and waits for its answer. It is synchronized
     * because the request and reply travel through shared fields, so only one request can be in
     * flight. Returns null on hash failure or any read error.
     */
    public synchronized byte[] runQuery(String fileName, String key, String hash,boolean isDownloadMode)
    {
    	debug.logMessage("Enter: FileComm::runQuery()", new StringBuffer("fileName: ").append(fileName).append(",key: ").
    	append(key == null ? "null" : "***").append(",hash: ").append(hash).toString(), 3);
      try
      {
        // Request fields must be set before mtxWrite is released, because run() reads them as soon
        // as it wakes.
        this.fileName = fileName;
        reply         = new byte[0];
        this.key      = key;
        this.hash     = hash;
        this.isDownloadMode = isDownloadMode;
        mtxWrite.release();

        try
        {
          // An interrupt here returns whatever reply holds at that moment, which is the empty
          // array set above if run() has not finished.
          mtxRead.acquire();
        }
        catch (InterruptedException ie)
        {}
      }
      finally
      {
    	  debug.logMessage("Exit: FileComm::runQuery()", new StringBuffer().append(reply).toString(), 3);
      }
      return reply;
    }


    /**
     * isAlive is cleared before the release so that the woken run() loop sees it and returns
     * instead of serving another request.
     */
    public void kill()
    {
      debug.logMessage("Enter: FileComm::kill()", 3);
      isAlive = false;
      mtxWrite.release();
      debug.logMessage("Exit: FileComm::kill()", 3);
    }


    /**
     * Worker loop: each pass waits for one request on mtxWrite and answers it by releasing mtxRead
     * in the finally block, whether the read succeeded or not.
     */
    public void run()
    {
      debug.logMessage("Enter: FileComm::run()", 3);
      try
      {
        for (;;)
        {
          try
          {
            mtxWrite.acquire();
          }
          catch (InterruptedException ie)
          {}

          if (!isAlive)
          {
            return;
          }

          if (fileName.equals(""))
          {
            continue;
          }

          try
          {
        	  debug.logMessage(new StringBuffer("FileComm::run() fileName=").append(fileName).toString(), 4);

        	  InputStream         in      = new FileInputStream(fileName);
        	  ByteArrayOutputStream bout    = new ByteArrayOutputStream();
        	  byte []             tmpBuffer = new byte[1024];
              int                 read      = -1;

              // Copies the whole file in 1024-byte chunks. A read of 0 or -1 ends the loop.
              while ((read = in.read(tmpBuffer, 0, 1024)) > 0)
              {
                bout.write(tmpBuffer, 0, read);
              }
              in.close();
              byte[] data = bout.toByteArray();
              // A null hash skips verification. The hash is checked on the bytes as stored, before
              // any decryption.
              if (hash != null && !Crypto.checkHash(hash,data))
              {
            	  // In download mode a bad local copy is expected and only noted, because the
            	  // caller will fetch a fresh one. Only interactive use records error 0030.
            	  if (isDownloadMode)
            		  downloadDebug.logMessage(new StringBuffer("Existing file failed hash check. Will download a new version. File: ").append(fileName).toString());
            	  else 
            	  {
	            		  debug.logMessage("FileComm::run()", "File hash check failed.", 1);
	                	  debug.logMessage("ErrorInfo: 0030", 1);
	                	  errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0030,").toString();
            	  }
            	reply = null;
            	
              } 
              else
              {
            	  // A null key means the data is stored in plain form and is returned as read.
            	  if (key != null)
            	  {
            		  reply = decryptor.decrypt(data, key, hash);
            	  } 
            	  else 
            	  {
            		  reply = data;
            	  }

            	  debug.logMessage(new StringBuffer("FileComm::run() response=").append(reply).toString(), 4);
              }
          }
          catch (Exception e)
          {
        	  reply = null;
        	  // In download mode a missing or unreadable file is the normal trigger for a
        	  // download, so it is logged quietly at level 4 instead of as an error.
        	  if (!isDownloadMode)
        	  {
	        	  debug.logMessage(new StringBuffer("FileComm::run() Exception occured for file=")
	            	.append(fileName).append(" message=").append(e.getMessage()).toString(), 1);
	        	  debug.logException("FileComm::run():", e, 1);
        	  }
        	  else
        		  debug.logMessage("FileComm::run()", "File is not available locally. Will download it.", 4);
          }
          finally
          {
            mtxRead.release();
          }
        }
      }
      finally
      {
    	  debug.logMessage("Exit: FileComm::run()", 3);
      }
    }
  }  //  End of class FileComm

  /************************************/
  /** Class to manage XML data Transformer **/
  /************************************/

  public class XMLTransformer implements Runnable
  {
    /**
     * Same request and reply handshake as FileComm, here serializing a DOM Document to a UTF-8 XML
     * string.
     */
    private boolean  isAlive     = true;
    private Mutex    mtxRead     = new Mutex();
    private Mutex    mtxWrite    = new Mutex();
    private String   reply;
    private Document xmlNode;


    public XMLTransformer()
    {
      debug.logMessage("Enter: XMLTransformer::XMLTransformer()", 3);
      try
      {
        mtxRead.acquire();
        mtxWrite.acquire();
      }
      catch (Exception e) {}
      debug.logMessage("Exit: XMLTransformer::XMLTransformer()", 3);
    }


    public synchronized String runQuery(Document xmlDocument)
    {
    	debug.logMessage("Enter: XMLTransformer::runQuery()", new StringBuffer("xmlDocument: ").append(xmlDocument).toString(), 3);
      try
      {
        // Must be set before mtxWrite is released. A null document makes run() skip the request.
        this.xmlNode    = xmlDocument;
        mtxWrite.release();

        try
        {
          mtxRead.acquire();
        }
        catch (InterruptedException ie)
        {}
      }
      finally
      {
   	  debug.logMessage("Exit: XMLTransformer::runQuery()", new StringBuffer().append(reply).toString(), 3);
      }
      return reply;
    }


    public void kill()
    {
      debug.logMessage("Enter: XMLTransformer::kill()", 3);
      isAlive = false;
      mtxWrite.release();
      debug.logMessage("Exit: XMLTransformer::kill()", 3);

    }


    public void run()
    {
      debug.logMessage("Enter: XMLTransformer::run()", 3);
      try
      {
        for (;;)
        {
          try
          {
            mtxWrite.acquire();
          }
          catch (InterruptedException ie)
          {}

          if (!isAlive)
          {
            return;
          }

          if (xmlNode == null)
          {
            continue;
          }

          try
          {
        	  debug.logMessage(new StringBuffer("XMLTransformer::run() xmlNode=").append(xmlNode).toString(), 4);

        	  ByteArrayOutputStream out = null;
              // A new Transformer is built for each request, so no transformer state carries over
              // between documents.
              TransformerFactory    tf = TransformerFactory.newInstance();
              Transformer           t  = tf.newTransformer();

              t.setOutputProperty(OutputKeys.METHOD, "xml");
              t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
              t.transform(new DOMSource(xmlNode), new StreamResult(out = new ByteArrayOutputStream()));
              // Decoded as UTF-8 to match the ENCODING property set above.
              reply = new String( out.toByteArray(), "UTF-8" );
              debug.logMessage(new StringBuffer("XMLTransformer::run() response=").append(reply).toString(), 4);
          }
          catch (Exception e)
          {
        	  reply = null;
        	  debug.logMessage(new StringBuffer("XMLTransformer::run() Exception occured").append(e.getMessage()).toString(), 4);
        	  debug.logException("XMLTransformer::run():", e, 1);
          }
          finally
          {
            mtxRead.release();
          }
        }
      }
      finally
      {
    	  debug.logMessage("Exit: XMLTransformer::run()", 3);
      }
    }
  }  //  End of class XMLTransformer

  /************************************/
  /** Class to manage Server downloads **/
  /************************************/

  public class ServerContentManager extends ContentManager
  {


    /**
     * isDownloadMode decides whether calls save content to files or return it to the caller.
     */
    public ServerContentManager(boolean isDownloadMode)
    {
      super(isDownloadMode);
    }



	String getItemXML(String fID, String iH, String mH) {
		return getItemXML(fID,iH,mH,null);
	}
	
	
	/**
	 * In download mode the item is saved to fileName and null is returned. Otherwise the item is
	 * fetched, decrypted with the key-ring entry for mH, verified against iH and returned as a
	 * UTF-8 string.
	 */
	String getItemXML(String fID, String iH, String mH, String fileName)
    {
      String    retVal   = null;
      byte[]    response = null;

      debug.logMessage("Enter: ServerContentManager::getItemXML()", new StringBuffer("fID: ").append(fID).
    		  append(",hash: ").append(iH).append(",keyID: ").append(mH).toString(), 3);
      try
      {
    	  StringBuffer msgUrlStr = new StringBuffer(256);
          constructUrlMethodIdTokenType("GetItemPackage", msgUrlStr);
          msgUrlStr.append("&ITEM_ID=").append(fID);

          String itemHash = iH;
          String itemKey  = null;

          // Encrypted items are requested as binary/octet-stream and plain ones as text/xml. The
          // request is the same in both modes.
          if(isDownloadMode)
      	{
      		debug.logMessage("ServerContentManager::getItemXML() - In download mode, will not return data",6);
      		if(!isDataEncrypted)
      			httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", (String) null,itemHash,fileName,isDownloadMode);
      		else
      			httpComm.runQuery(msgUrlStr.toString(), "", "binary/octet-stream", (String) null,itemHash,fileName,isDownloadMode);
      		
      		// Non-null placeholder, so the download path is not counted as error 0020. It is never
      		// decoded because retVal is built only outside download mode.
      		response = new byte[1];
      	}
      	else
      	{
	          // When mH is not in the key ring, itemKey stays null and the response is not
	          // decrypted.
	          if (keyRing.containsKey(mH))
	          {
	            itemKey = keyRing.get(mH).toString();
	          }
	
	          if (!isDataEncrypted)
	          {
	            response = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", itemKey, itemHash,null,isDownloadMode);
	          }
	          else
	          {
	            response = httpComm.runQuery(msgUrlStr.toString(), "", "binary/octet-stream", itemKey, itemHash,null,isDownloadMode);
	          }
	
	          // A null response is recorded as 0020. The UTF-8 decode below then throws, which
	          // leads to error 0021 as well.
	          if(response == null)
	          {
	        	  debug.logMessage("ServerContentManager::getItemXML() - Unable to retrieve/decrypt item", 1);
	              debug.logMessage("ErrorInfo: 0020", 1);
	              errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0020,").toString();
	          }
      	}
          

          try
          {
        	if(!isDownloadMode)
        		retVal = new String(response, "UTF-8");
          }
          catch (UnsupportedEncodingException e)
          {
        	  debug.logMessage("ServerContentManager::getItemXML()", "Invalid UTF-8 characters found in item.", 1);
        	  retVal = new String(response);
          }
      }
      catch (Exception e)
      {
    	  // This download log line is written in every mode. Outside download mode fileName is
    	  // null.
    	  downloadDebug.logMessage(new StringBuffer("Unable to download item from server: ").append(fileName).toString());
    	  debug.logMessage(new StringBuffer("ServerContentManager::getItemXML() Exception ").append(e).toString(), 1);
    	  debug.logMessage("ErrorInfo: 0021", 1);
    	  errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0021,").toString();
    	  debug.logException("ServerContentManager::getItemXML():", e, 1);
      }
      finally
      {
    	  debug.logMessage("Exit: ServerContentManager::getItemXML()", retVal, 3);
      }

      return retVal;
    }

    
    boolean  getManifestXML (String asmt) 
    {
    	return getManifestXML(asmt,null);
    }
    
    /**
     * Relies on manifestKey and manifestHash having been set by getEncryptionInfo. On failure it
     * clears manifestXMLString and returns false.
     */
    boolean  getManifestXML(String asmt, String fileName)
    {
    	boolean retVal   = true;
    	debug.logMessage("Enter: ServerContentManager::getManifestXML()", new StringBuffer("asmt: ").append(asmt).toString(), 3);
      StringBuffer msgUrlStr  = null;
      byte[]    retBuf   = null;
      try
      {

        msgUrlStr = new StringBuffer(256);
        constructUrlMethodIdTokenType("GetAsmtManifest", msgUrlStr);
        msgUrlStr.append("&ASMT=").append(asmt);
        
        if(isDownloadMode)
          retBuf    = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", manifestKey, manifestHash,fileName,isDownloadMode);
        else
          retBuf    = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", manifestKey, manifestHash,null,isDownloadMode);
        
        if (retBuf == null)
        {
          debug.logMessage("initiateASMT(): Error while loading manifest. ", 1);
          debug.logMessage("ErrorInfo: 0022", 1);
          errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0022,").toString();
          retVal = false;
          manifestXMLString = null;
          downloadDebug.logMessage(new StringBuffer("Unable to download manifest from server: ").append(fileName).toString());
        }
        else
        {
        	// Decoded with the platform default charset, unlike items, which are decoded as UTF-8.
        	manifestXMLString = new String(retBuf);
        }
      }
      finally
      {
    	  retBuf    = null;
    	  debug.logMessage("Exit: ServerContentManager::getManifestXML()",new StringBuffer("retval: ").append(manifestXMLString).toString(), 2);
      }
      return retVal;

    }



    /**
     * Loads the manifest key and hash and, outside download mode, the key ring used by getItemXML.
     * Returns false and records 0023 or 0024 if either step fails.
     */
    boolean getEncryptionInfo(String asmt)
    {

      boolean       retVal   = false;
      byte[]        retBuf   = null;
      StringBuffer  msgUrlStr;
      Document      xmlDoc;

      debug.logMessage("Enter: ServerContentManager::getEncryptionInfo()", new StringBuffer("asmt: ").append(asmt).toString(), 3);
      try
      {
        msgUrlStr = new StringBuffer(256);
        constructUrlMethodIdTokenType("GetAsmtManifestKeyAndHash", msgUrlStr);
        msgUrlStr.append("&ASMT=").append(asmt);

        retBuf    = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", (String) null, null,null,isDownloadMode);
        String response = new String(retBuf);

        try
        {
          xmlDoc    = xmlDocBuilder.parse(new InputSource(new StringReader(response)));
          // Only the first asmt_encr_key and asmt_hash elements are used. A missing element or one
          // with no text child throws and becomes error 0023.
          manifestKey = xmlDoc.getElementsByTagName("asmt_encr_key").item(0).getFirstChild().getNodeValue();
          manifestHash = xmlDoc.getElementsByTagName("asmt_hash").item(0).getFirstChild().getNodeValue();
        }
        catch (Exception e)
        {
        	debug.logMessage(new StringBuffer("getEncryptionInfo(): Exception occured while loading manifest key&hash ").
        		append(e.getMessage()).toString(), 1);
        	debug.logException("getEncryptionInfo():", e, 1);
        	debug.logMessage("ErrorInfo: 0023", 1);
        	errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0023,").toString();
          return false;
        }

        // The key ring is replaced before the mode check, so download mode always leaves it empty.
        keyRing = new Hashtable();

        if(isDownloadMode)
        {
        	debug.logMessage("getEncryptionInfo(): In download mode. No need for keyring.",6);
        	retVal = true;
        	return true;
        }
        
        msgUrlStr = new StringBuffer(256);
        constructUrlMethodIdTokenType("GetAsmtKeyRing", msgUrlStr);
        msgUrlStr.append("&ASMT=").append(asmt);
        // The key ring is decrypted with the manifest key and has no hash check.
        retBuf = httpComm.runQuery(msgUrlStr.toString(), "", "binary/octet-stream", manifestKey, null,null,isDownloadMode);

        try
        {
          String   decryptedKeyringStr = new String(retBuf);
          int      loc = 0;
          String   keyId;
          String   keyVal;

          debug.logMessage(new StringBuffer("Key ring data length: ").append(decryptedKeyringStr.length()).toString(), 6);

          // Text scan of entries such as <k id="a" val="b"/>. This entry gives keyId "a" and
          // keyVal "b". The +4 and +5 skip the lengths of id=" and val=". Each pass cuts the
          // string at the entry's first '>', so the next search finds the following "<k". A
          // repeated id overwrites the earlier value.
          do
          {
            loc = decryptedKeyringStr.indexOf("<k");

            if (loc == -1)
            {
              break;
            }
            decryptedKeyringStr = decryptedKeyringStr.substring(loc);

            loc      = decryptedKeyringStr.indexOf("id=\"") + 4;
            keyId    = decryptedKeyringStr.substring(loc, decryptedKeyringStr.indexOf('"', loc)).trim();
            loc      = decryptedKeyringStr.indexOf("val=\"") + 5;
            keyVal   = decryptedKeyringStr.substring(loc, decryptedKeyringStr.indexOf('"', loc)).trim();
            decryptedKeyringStr    = decryptedKeyringStr.substring(decryptedKeyringStr.indexOf('>'));
            debug.logMessage(new StringBuffer("Enc key: ").append(keyId).toString(), 6);
            keyRing.put(keyId, keyVal);
          }
          while (true);
        }
        catch (Exception e)
        {
          debug.logMessage(new StringBuffer("getEncryptionInfo(): Error loading keyring. ").append(e.getMessage()).toString(), 1);
          debug.logMessage("ErrorInfo: 0024", 1);
          errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0024,").toString();
          debug.logException("getEncryptionInfo():", e, 1);
          return false;
        }

        retVal = true;
      }
      finally
      {
          debug.logMessage("Exit: ServerContentManager::getEncryptionInfo()", new StringBuffer("retval: ").append(retVal).toString(), 3);
      }
      return retVal;
    }

  }	// End of class ServerContentManager

}
