package com.evdemex.ADS;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import javax.swing.JApplet;

public class Communicator extends JApplet
{
	/**
	 * Used for HTTP queries to the server.
	 */
	private HTTPComm httpComm;

	/**
	 * Reads files below the object bank path.
	 */
	private FileComm fileComm;

	/**
	 * Content manager used to open and close items and the assessment.
	 */
	private ContentManager cm;


	///**************************************************************
	/// EXTERNAL (public) API Methods.
	///**************************************************************
	/**
	 * Returns the decrypted item.
	 *
	 * <p>
	 * 	Flow:
	 *  <li> <code>Communicator</code> gets the decrypted item from <code>ContentManager</code>. </li>
	 *  <li> The decrypted item is run through <code>convertUTF8CharsToNumericEntityReferences()</code>. </li>
	 * </p>
	 *
	 * @param   pkgId The package identifier of the item.</br></br>
	 * @param   name The hash of the item.
	 * </br></br>
	 * @param   keyHash The key id.
	 * @return  String data of the Item. Any errors can be obtained from <code>getErrorInfo()</code>.
	 *
	 * @see     #getErrorInfo()
	 *
	 */
	public String getDecryptedItemPkgXml(String pkgId, String name, String keyHash)
	{
	    debug.logMessage("Enter: getDecryptedItemXML()", "fId: " + pkgId + ",hash: " + name + ",keyId: " + keyHash, 2);

	    // Errors left by earlier calls are cleared, so getErrorInfo afterwards reflects only this
	    // call. Any exception from openItem or from the conversion reaches the caller unchanged.
	    resetError();

	    String retVal;
	    try
	    {
	        retVal = cm.openItem(pkgId, name, keyHash);
	        retVal = convertUTF8CharsToNumericEntityReferences(retVal);
	        return retVal;
	    }
	    finally
	    {
	        debug.logMessage("Exit: getDecryptedItemXML()", 2);
	    }
	}


	/**
	 * Reads a text file below the object bank path at the client.
	 *
	 * <p>
	 * 	Flow:
	 *  <li> <code>Communicator</code> reads &amp; returns data or "" for error. </li>
	 * </p>
	 *
	 * @param path <code>String</code> The relative path of the file, and its name.
	 * </br></br>
	 * @return  String data of the file.
	 * If the read results in an error/exception, this will return an empty/zero length
	 * string i.e <code>""</code>. <br>Detailed reason(s) for errors can be obtained from <code>getErrorInfo()</code>.
	 *
	 * @see	#getErrorInfo()
	 *
	 */
	public String readTextFile(String path)
	{
	    debug.logMessage("Enter: readTextFile()", "fileName=" + path, 2);

	    resetError();

	    String retVal = "";
	    // The caller's path is always joined onto objectBankPath. An empty path therefore names
	    // the bank directory itself, and isBelowObjectBankPath rejects that.
	    String requestPath = this.objectBankPath + File.separatorChar + path;
	    try
	    {
	        byte[] dataBytes = null;

	        // The containment check must stay before runQuery. Otherwise a relative path
	        // containing ".." could read any file the applet can reach. The check's IOException is
	        // caught below and reported as error 0043.
	        if (!isBelowObjectBankPath(requestPath))
	        {
	            debug.logMessage("readTextFile(): File is not below the object bank path. ", "filePath=" + requestPath, 1);

	            debug.logMessage("ErrorInfo: " + "0043", 1);
	            errorInfo = errorInfo + "0043" + ",";

	            retVal = "";
	            return retVal;
	        }

	        // When runQuery returns null, this is treated as a read failure. The method returns ""
	        // and errorInfo holds code 0043.
	        dataBytes = fileComm.runQuery(requestPath, null, null, false);

	        if (dataBytes != null)
	        {
	            try
	            {
	                retVal = new String(dataBytes, "UTF-8");
	            }
	            catch (UnsupportedEncodingException ue)
	            {
	                debug.logMessage("readTextFile() UnsupportedEncodingException occured, returning default encoded string for filePath=" + requestPath + " message=" + ue.getMessage(), 1);
	                // UTF-8 is a charset every Java platform must support, so this fallback is
	                // only a guard. It decodes with the platform default charset.
	                retVal = new String(dataBytes); // falls back to the platform default encoding
	            }
	        }
	        else
	        {
	            debug.logMessage("readTextFile(): Error reading file. ", "filePath=" + requestPath, 1);

	            debug.logMessage("ErrorInfo: " + "0043", 1);
	            errorInfo = errorInfo + "0043" + ",";

	            retVal = "";
	        }
	        return retVal;
	    }
	    catch (Exception e)
	    {
	        debug.logMessage("readTextFile() Exception occured for filePath=" + requestPath + " message=" + e.getMessage(), 1);
	        // Log Exception Details to trail
	        debug.logException("readTextFile()", e, 1);
	        errorInfo = errorInfo + "0043" + ",";

	        retVal = "";
	        return retVal;
	    }
	    finally
	    {
	        debug.logMessage("Exit: readTextFile()", "retVal=" + retVal, 2);
	    }

	}

	/**
	 * Tells whether the given path resolves to a location below the object bank path.
	 */
	private boolean isBelowObjectBankPath(String requestPath) throws IOException
	{
	    // Both paths are made canonical, so any "..", "." or symbolic link in the request is
	    // resolved before the comparison. For example, "bank/../secret.txt" becomes a path outside
	    // the bank and is refused.
	    String base = new File(this.objectBankPath + File.separatorChar).getCanonicalPath();
	    String target = new File(requestPath).getCanonicalPath();
	    // A separator is added before the prefix test. Without it, a base "/data/bank" would also
	    // accept "/data/bank2/x", because "/data/bank2" starts with "/data/bank". This also means
	    // the base directory itself never counts as below it.
	    String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
	    return target.startsWith(basePrefix);
	}

	/**
	 * Returns the consolidated restart data.
	 *
	 * <p>
	 * 	Flow:
	 * 	<li> <code>Communicator</code> queries the server method <code>getconsolidatedrestartdata</code>. </li>
	 * 	<li> <code>Communicator</code> returns the response data. </li>
	 * </p>
	 *
	 *
	 * @param	contentType - The restart data content type.</br></br>
	 *
	 * @return  String data of the restart data. OR <code>null</code> for an error.
	 * For an error, the failure reason can be obtained from <code>getErrorInfo()</code>.
	 *
	 * @see 	#getErrorInfo()
	 *
	 */
	public String getConsolidatedRestartData(String contentType)
	{
	    debug.logMessage("Enter: getConsolidatedRestartData()", "Content: " + contentType, 2);

	    // Unlike getDataFromServer, this method does not call resetError. Its code 0021 is added
	    // to whatever errorInfo already holds, and the method returns null rather than "ERROR" on
	    // failure.
	    String retVal = null;

	    try
	    {
	        StringBuffer msgUrlStr = new StringBuffer(256);
	        constructUrlMethodIdTokenType("getconsolidatedrestartdata", msgUrlStr);
	        // The content type is URL-encoded and then lowercased. Lowercasing also changes
	        // percent escapes, for example "%2F" becomes "%2f", which stay valid because hex
	        // digits are case-insensitive.
	        msgUrlStr.append("&CONTENT=" + URLEncoder.encode(contentType, "UTF-8").toLowerCase());

	        byte[] data = httpComm.runQuery(msgUrlStr.toString(), "", "", null, null, null, false);

	        try
	        {
	            /* assume UTF-8 data. */
	            retVal = convertUTF8CharsToNumericEntityReferences(new String(data, "UTF-8"));
	        }
	        catch (UnsupportedEncodingException uee)
	        {
	            debug.logMessage("getConsolidatedRestartData()", "Restart data contains an invalid UTF-8 character.", 1);
	            retVal = convertUTF8CharsToNumericEntityReferences(new String(data));
	        }
	        catch (NullPointerException npe)
	        {
	            // no data exists for the specified content. this is ok, it not an error
	            debug.logMessage("Exit: getConsolidatedRestartData()", "retVal=" + retVal, 2);
	        }
	    }
	    catch (Exception e)
	    {
	        debug.logMessage("getConsolidatedRestartData() Exception " + e, 1);
	        debug.logMessage("ErrorInfo: " + "0021", 1);
	        errorInfo = errorInfo + "0021" + ",";

	        debug.logException("getRestartData():", e, 1);
	    }
	    finally
	    {
	        debug.logMessage("Exit: getConsolidatedRestartData()", "retVal=" + retVal, 2);
	    }
	    return retVal;
	}

	/**
     * Returns the Student Feedback Data.
     *
     * <p>
     *  Flow:
     *  <li> <code>Communicator</code> invokes the server via <code>getDataFromServer()</code>. </li>
     *  <li> <code>getDataFromServer()</code> returns data. </li>
     * </p>
     *
     * @return  String data of the report. OR <code>"ERROR"</code> for an error.
     * Detailed error information is obtainable from <code>getErrorInfo()</code>.
     *
     * @see     #getErrorInfo()
     *
     *
     */
    public String getStudentFeedbackData()
    {
        debug.logMessage("Enter: getStudentFeedbackData()", 2);

        StringBuffer argsSb = new StringBuffer(128);
        // This method does not call resetError itself, but getDataFromServer clears errorInfo when
        // it starts. A 0021 recorded here comes only from the encoding step. It is also possible
        // for the return value to be "ERROR" while errorInfo is empty.
        String retVal = "ERROR";
        try
        {
            argsSb.append("&LSID=" + URLEncoder.encode(this.lmsSessionId, "UTF-8"));
            argsSb.append("&SCID=" + URLEncoder.encode(this.scid, "UTF-8"));
            retVal = getDataFromServer("GetFeedbackData", argsSb.toString());
        }
        catch (UnsupportedEncodingException uee)
        {
            debug.logMessage("getStudentFeedbackData()", "UTF-8 conversion error in lmsSessionId=" + this.lmsSessionId + " scid=" + this.scid, 1);
            debug.logException("getStudentFeedbackData() Exception", uee, 1);

            errorInfo = errorInfo + "0021" + ",";
        }
        debug.logMessage("Exit: getStudentFeedbackData()", "retVal=" + retVal, 2);
        return retVal;
    }


    /**
     * Fetches data from server(synchronous). The <code>method</code> represents the server method name and
     * <code>optionalQueryStringParameters</code> represents the param data(name and value pairs) in
     * query string form, e.g <code>getDataFromServer("GetFeedbackData", "&SCID=123&LSID=456")</code>.
     *
     * <p>
     * 	Flow:
     * 	<li> <code>Communicator</code> invokes the server with the given method and parameters.</li>
     * 	<li> <code>Communicator</code> returns with the response data received from the server</li>
     * </p>
     *
     * @param method as <code>String</code> the server side method to be invoked. It should not be null or empty.
     * @param optionalQueryStringParameters as a <code>String</code> representing the param values as a query string.
     * @return <code>String</code> data representing the response data from the server. OR <code>"ERROR"</code> for an error.
     * For an error, the failure reason can be obtained from <code>getErrorInfo()</code>.
     *
     * @see #getErrorInfo()
     *
     */
    public String getDataFromServer(String method, String optionalQueryStringParameters)
    {
        debug.logMessage("Enter: getDataFromServer()", "method:" + method + " optionalQueryStringParameters:" + optionalQueryStringParameters, 2);

        resetError();

        if (method == null || method.equals(""))
        {
            debug.logMessage("getDataFromServer()", "Method can not be null or empty.", 1);
            errorInfo = errorInfo + "0040" + ",";
            return "ERROR";
        }

        // A null parameter string is treated as empty, so the appended query part is at most "&".
        if (optionalQueryStringParameters == null)
        {
            optionalQueryStringParameters = "";
        }

        String retVal = new String("ERROR");
        try
        {
            StringBuffer msgUrlStr = new StringBuffer(256);
            constructUrlMethodIdTokenType(method, msgUrlStr);

            // This avoids a doubled "&". Parameters given as "&SCID=1" or as "SCID=1" both produce
            // a single separator. An empty string still appends a lone "&".
            if (optionalQueryStringParameters.startsWith("&"))
            {
                msgUrlStr.append(optionalQueryStringParameters);
            }
            else
            {
                msgUrlStr.append("&" + optionalQueryStringParameters);
            }

            byte[] data = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", null, null, null, false);

            try
            {
                /* assume UTF-8 data. */
                retVal = convertUTF8CharsToNumericEntityReferences(new String(data, "UTF-8"));
            }
            catch (UnsupportedEncodingException uee)
            {
                debug.logMessage("getDataFromServer()", "Server data contains an invalid UTF-8 character.", 1);
                retVal = convertUTF8CharsToNumericEntityReferences(new String(data));
            }
            catch (NullPointerException npe)
            {
                // no data was returned. this is ok, it not an error
                debug.logMessage("Exit: getDataFromServer()", "retVal:" + retVal, 2);
            }
        }
        catch (Exception e)
        {
            debug.logMessage("getDataFromServer() Exception " + e, 1);

            debug.logMessage("ErrorInfo: " + "0041", 1);
            errorInfo = errorInfo + "0041" + ",";

            debug.logException("getDataFromServer():", e, 1);
        }
        finally
        {
            debug.logMessage("Exit: getDataFromServer()", "retVal:" + retVal, 2);
        }

        return retVal;
    }

    /**
     * Downloads the item when the content manager is in download mode.
     *
     * <p>
     * 	Flow:
     *  <li><code>Communicator</code> opens the item with <code>ContentManager</code>. </li>
     *  <li><code>Communicator</code> gets the errorinfo for status of operation and returns the info. </li>
     * </p>
     *
     * @param   pkgId The package identifier of the item. </br></br>
     * @param   name The hash of the item. </br></br>
     * @return  Error info/reason as <code>String</code>, or <code>empty string</code> when not in download mode.
     *
     * @see     #getErrorInfo()
     *
     */
    public String downloadItem(String pkgId, String name)
    {
        debug.logMessage("Enter: downloadItem()", "fId: " + pkgId + ",hash: " + name, 2);

        String retval = null;
        try
        {
            // openItem is called only when cm is in download mode. In that case the return value
            // is whatever error codes the call left in errorInfo, and an empty string means
            // success. Outside download mode the method returns "" without resetting errorInfo.
            if (cm.isDownloadMode)
            {
                resetError();
                // Open the item
                cm.openItem(pkgId, name, null /*KeyHash*/);

                retval = getErrorInfo();
            }
            else
            {
                debug.logMessage("Exit: downloadItem()", "Not in download mode. Returning empty string. ", 2);
                return "";
            }
        }
        finally
        {
            debug.logMessage("Exit: downloadItem()", "Return value: " + retval, 2);
        }
        return retval;
    }

    /**
     * Reset last error information.
     */
    private void resetError()
    {
        // resetError can run before debug is set, so logging here is guarded. The public methods
        // call debug directly and need it to be non-null.
        if (debug != null) debug.logMessage("Enter: resetError()", 2);
        errorInfo = "";
        if (debug != null) debug.logMessage("Exit: resetError()", 2);
    }

	/**
     * Asks the content manager to close the specified item.
     *
     * @param 	pkgId The 'pkg Id' of the item to be cleaned up.
     *          </br></br>
     *
     */
    public void cleanupAssets(String pkgId)
    {
        debug.logMessage("Enter: cleanupAssets()", "fId: " + pkgId, 2);

        try
        {
            resetError();
            cm.closeItem(pkgId);
        }
        finally
        {
            debug.logMessage("Exit: cleanupAssets()", 2);
        }
    }


    /**
     * Causes wrap up activities to be performed.
     * <p>
     * 	Flow:
     * 	<li><code>Communicator</code> disables the background messages of <code>BGDataManager</code>.</li>
     * 	<li><code>Communicator</code> asks <code>ContentManager</code> to close the assessment.</li>
     * </p>
     *
     */
    public void finalCleanup()
    {
        debug.logMessage("Enter: finalCleanup()", 2);

        try
        {
            resetError();
            // Turn off the background messages
            bgDataManager.enableBGAsyncMessages(false);

            // If cm is already null, for example after flushAllDataAndEndBGThread, this call
            // throws NullPointerException. The log line in the finally block still runs.
            cm.closeAssesment();
        }
        finally
        {
            debug.logMessage("Exit: finalCleanup()", 2);
        }
    }

	static boolean isMacOSX;

	private String     scid;
	private String     lmsSessionId;
	private String     objectBankPath;
	/**
	 * Each error code is appended followed by a comma, for example "0043,0043,". The value is
	 * cleared only by resetError.
	 */
	private String 	   errorInfo = "";

	static {
		try {
			// If the os.name property is missing, the call throws inside this block. The catch
			// below then leaves isMacOSX false.
			String osName = System.getProperty("os.name").toLowerCase();
			isMacOSX = osName.startsWith("mac os x");
		} catch (Exception ex) {
			isMacOSX = false;
		}
	};

	/**
	 * Sends runtime messages to the server in the background.
	 */
	private BGDataManager bgDataManager;

	/**
	 * Debug stream.
	 */
	private DebugStream debug;

	/**
	 * Sequence number appended to the keys passed to <code>appendRuntimeXML()</code>.
	 */
	private long seqNo = 0;

	/**
	 * Synchronize lock for asynchronous operations.
	 */
	private Object asyncSyncLock = new Integer(0);

	/**
	 * Sends the data via <code>updateRuntimeXML()</code> under the key with a sequence number appended.
	 *
	 * @param key base key of the data.
	 * @param xml the data.
	 * @return always <code>null</code>.
	 *
	 * @see 	#updateRuntimeXML(String, String)
	 */
	public String appendRuntimeXML(String key, String xml)
	{
		//	Clear current error information.
		resetError();

		synchronized (asyncSyncLock)
		{
			debug.logMessage("Enter: appendRuntimeXML()","key: "+ key+",data: "+ xml, 2);

			// Here seqNo wraps back to 0 before it nears Long.MAX_VALUE. This keeps the appended
			// suffix non-negative, so a key never ends in a "-" sign. After a wrap, keys can
			// repeat earlier ones.
			if (seqNo > Long.MAX_VALUE - 5)
				seqNo = 0;

			// The post-increment happens under asyncSyncLock, so two concurrent callers never get
			// the same suffix. For example, key "ans" gives "ans0", then "ans1". updateRuntimeXML
			// calls resetError again and takes the same lock again, which is reentrant.
			updateRuntimeXML(key+(seqNo++), xml);

			debug.logMessage("Exit: appendRuntimeXML()",2);

			// We always return NULL.
			return null;
		}
	}

	/**
	 * Asks the background data manager to flush the accumulated data.
	 *
	 * @return always <code>null</code>.
	 */
	public String transmitDataASAP()
	{
		//	Clear current error information.
		resetError();

		synchronized (asyncSyncLock)
		{
			debug.logMessage("Enter: transmitDataASAP()", 2);

			bgDataManager.flush();

			debug.logMessage("Exit: transmitDataASAP()", 2);

			// We always return NULL.
			return null;
		}
	}


	/**
	 * Closes the assessment if it is open, flushes all current data and then
	 * disables the background messages.
	 */
	public void flushAllDataAndEndBGThread()
	{
		synchronized (asyncSyncLock)
		{
			debug.logMessage("Enter: flushAllDataAndEndBGThread()",2);
			resetError();

			// Setting cm to null afterwards makes a second call skip closeAssesment. This is also
			// why closeASMT and the later openItem or closeItem calls in this class depend on cm
			// still being set.
			if (cm != null)
			{
				cm.closeAssesment();
				cm = null;
			}
			else
			{
				debug.logMessage("flushAllDataAndEndBGThread()", "Skipping ContentManager::closeAssessment() since assessment was not opened.", 3);
			}

			/*	The order is important: flush first, then disable the background messages. */
			bgDataManager.flush();

			bgDataManager.enableBGAsyncMessages(false);

			debug.logMessage("Exit: flushAllDataAndEndBGThread()", 2);
		}
	}


	/**
	 *	Closes the assessment if it was opened in download mode and disables the background messages.
	 */
	public void closeASMT()
	{
		debug.logMessage("Enter: closeASMT()",2);

		// The assessment is closed only in download mode. In any other mode this does nothing and
		// returns, so the background messages stay enabled.
		if (cm != null && cm.isDownloadMode)
		{
			resetError();

			cm.closeAssesment();
			cm = null;

			bgDataManager.enableBGAsyncMessages(false);
		}
		else
		{
			debug.logMessage("Exit: closeASMT()", "Assessment not opened; or not open in download mode.", 2);
			return;
		}

		debug.logMessage("Exit: closeASMT()",2);
	}

	/**
	 * Passes the data to the background data manager for sending to the server.
	 * Errors are recorded in <code>getErrorInfo()</code>.
	 *
	 * @param	key the key of the data.
	 * @param   xml the data to send.
	 */
	public void updateRuntimeXML(String key, String xml)
	{
		//	Clear current error information.
		resetError();

		synchronized (asyncSyncLock)
		{
			debug.logMessage("Enter: updateRuntimeXML()", "key: "+ key + "\ndata: " + xml, 2);

			try
			{
				this.bgDataManager.sendMessage(key, xml);
			}
			catch (Exception ex)
			{
				debug.logMessage("Exception: updateRuntimeXML(...): ", ex.getMessage(), 1);

				debug.logMessage("ErrorInfo: " + "0017", 1);
				errorInfo = errorInfo + "0017" + ",";

				debug.logException("updateRuntimeXML():", ex, 1);
			}
			debug.logMessage("Exit: updateRuntimeXML()", 2);

		} // end synchronized
	}
}
