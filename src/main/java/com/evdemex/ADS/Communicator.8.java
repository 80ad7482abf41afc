package com.evdemex.ADS;

import com.evdemex.util.CryptoLE.Crypto;

import edu.oswego.cs.dl.util.concurrent.Mutex;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import javax.swing.JApplet;
import org.w3c.dom.Node;

public class Communicator extends JApplet
{
    
    private URL adsSvcUrl;
    private String lmsSessionId;
    private String token;
    private String securityType;
    
    private String errorInfo = "";

    private DebugStream debug;
    private DownloadDebugStream downloadDebug;
    

    /**
     * Handles the decryption of data.
     *
     */
    public class Decryptor implements Runnable
    {
     
	private byte[] data;
	private String key;
	private String hash;
	
	private byte[] reply;
	private boolean isAlive = true;
	
	private Crypto crypto;
	private Mutex mtxRead = new Mutex();
	private Mutex mtxWrite = new Mutex();
	
	/**
	 * Initializes a new instance of the Decryptor class.
	 */
	public Decryptor()
	{
	    debug.logMessage("Enter: Decryptor::Decryptor()", 3);

	    try 
	    {
		try 
		{
		    // Both mutexes start held, so the worker's first acquire in run() blocks until
		    // decrypt() hands over a job, and decrypt() blocks until the worker hands back a
		    // result.
		    mtxRead.acquire();
		    mtxWrite.acquire();
		}
		catch(Exception e)
		{
		}

		debug.logMessage("Enter: Decryptor::Decryptor()", "loading crypto", 6);
		crypto = new Crypto();
		debug.logMessage("Enter: Decryptor::Decryptor()", "loading crypto...done", 6);
	    }
	    finally
	    {
		debug.logMessage("Exit: Decryptor::Decryptor()", 3);
	    }
	}

	/**
	 * Decrypt the data with the given key and hash.
	 */
	public synchronized byte[] decrypt(byte[] data, String key, String hash)
	{
	    debug.logMessage("Enter: Decryptor::decrypt()", "data: " + data
		+ ",key: " + (key != null ? "<hidden>" : null)
		+ ",hash: " + hash
		, 3);
	    try
	    {
		this.data = data;
		this.key = key;
		this.hash = hash;
		// Cleared first so a hash mismatch or a failure in the worker returns null rather than the
		// previous result.
		reply = null;

		// Hand the data to the worker thread and wait for its result.
		mtxWrite.release();

		try { mtxRead.acquire(); } catch(InterruptedException e_ignored) { }

		return reply;
	    }
	    finally
	    {
		debug.logMessage("Exit: Decryptor::decrypt()", "" + reply, 3);
	    }
	}
	
	public void kill()
	{
	    debug.logMessage("Enter: Decryptor::kill()", 3);
	    // The flag is set before the release, so the woken worker sees it and leaves the loop
	    // instead of decrypting.
	    this.isAlive = false;
	    this.mtxWrite.release();
	    debug.logMessage("Exit: Decryptor::kill()", 3);
	}
	
	public void run()
	{
	    debug.logMessage("Exit: Decryptor::run()", 3);
	    try
	    {
		while(true)
		{

		    try { mtxWrite.acquire(); } catch(InterruptedException e_ignored) { }

		    // Checked right after waking, because kill() uses the same mutex as a new job.
		    if(isAlive == false)
			break;
		    
		    try
		    {
			if(data != null)
			{
			    debug.logMessage("Decryptor::run()", "key=" + (key != null ? "<hidden>" : null) + "," +
				"hash=" + hash + "," +
				"data=" + data, 4);

			}

			// A null hash skips this pre-check and goes straight to decryption.
			if((hash != null) && (Crypto.checkHash(hash, data) == false))
			{
			    debug.logMessage("Decryptor::run()", "Hash mismatch.", 1);
			    debug.logMessage("ErrorInfo: 0030",1 );
                            // Codes build up as a comma-separated list, e.g. "0030,0033,".
                            errorInfo += "0030,";
			    downloadDebug.logMessage("The hash code of the downloaded file " +
                                                     "does not match th expected value (" + hash + ")");

			}
			else
			{
			    reply = crypto.checkHashAndDecrypt(key, hash, data, true, false);
			    
			    if(reply == null)
			    {
				debug.logMessage("ErrorInfo: 0033",1 );
                                errorInfo += "0033,";
			    }
			}
			debug.logMessage("Decryptor::run()", "reply=" + reply, 4);
		    }
		    catch(Exception e)
		    {
			debug.logMessage("Decryptor::run() Exeption occured: " + e.getMessage(), 1);
			debug.logException("Decryptor::run():", e, 1);
			debug.logMessage("ErrorInfo: 0033", 1);
                        errorInfo += "0033,";
			downloadDebug.logMessage("An internal error has occured while decrypting the file.");

		    }
		    // Released after every job, including failed ones, because the exception is caught
		    // above and decrypt() is waiting on this mutex.
		    mtxRead.release();
		}
	    }
	    finally
	    {
		debug.logMessage("Exit: Decryptor::run()", 3);
	    }
	}
    }


    /**
     * Constructs the URL sent to the ADS service.
     *
     * @return The URL sent to the ADS service.
     */
    protected StringBuffer constructUrlMethodIdTokenType(String method, StringBuffer urlSb)
    {
	debug.logMessage("Enter: constructUrlMethodIdTokenType()", "method: " + method
	    + " ,urlSb: " + urlSb.toString()
	    , 3);
	try
	{
	    // Produces, for example, url?METHOD=m&ID=a+b&TOKEN=t&TYPE=s; URLEncoder turns a space into
	    // '+'.
	    urlSb.append(adsSvcUrl);
	    urlSb.append("?METHOD=").append(method);

	    try 
	    {
		// If encoding fails, ID and possibly TOKEN are missing, but TYPE is still appended.
		urlSb.append("&ID=").append(URLEncoder.encode(lmsSessionId, "UTF-8"));
		urlSb.append("&TOKEN=").append(URLEncoder.encode(token, "UTF-8"));
	    }
	    catch(UnsupportedEncodingException e) 
	    {
		debug.logMessage("constructUrlMethodIdTokenType() non-UTF-8 character in ", "lmsSessionId: " + lmsSessionId
		    + ", or token: " + (token != null ? "<hidden>" : null)
		    , 1);
		debug.logException("constructUrlMethodIdTokenType():", e, 1);
	    }

	    // securityType is appended without encoding.
	    urlSb.append("&TYPE=").append(securityType);
	    
	    return urlSb;
	}
	finally
	{
	    debug.logMessage("Exit: constructUrlMethodIdTokenType()", "urlSb: " + urlSb.toString()
		, 3);
	}
    }


    /**
     * Retrieve the value of the given node from the DOM tree.
     *
     * @param n The Node to get the value of.
     * @return The Node's value as a String.
     */
    protected String getNodeValue(Node n)
    {
	// Follows the first child down to a leaf, so <a><b>text</b></a> yields "text"; an element with
	// no children returns its own node value, which is null for elements.
	while(n.getChildNodes().getLength() > 0)
	{
	    n = n.getChildNodes().item(0);
	}

	return(n.getNodeValue());
    }
}
