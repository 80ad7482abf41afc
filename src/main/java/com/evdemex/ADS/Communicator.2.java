package com.evdemex.ADS;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Communicator extends JApplet {
   private boolean fatalHttpErrorEncountered = false;

   private URL adsSvcUrl;
   private int debugLevel;
   private int transmitTimeout;
   private int transmitMaxRetryCount;
   private String scid;
   private String lmsSessionId;
   private String adsSessionToken;
   private String id;
   private String token;
   private String objectBankPath;
   private int controlMode;
   private String securityType;
   private boolean isDataEncrypted;
   private String errorInfo = "";

   private HTTPComm httpComm;
   private DebugStream debug;
   private DownloadDebugStream downloadDebug;
   private BGDataManager bgDataManager;
   private DocumentBuilder xmlDocBuilder;
   private ContentManager cm;

   public void logMessage(String msg, String data, int debugLevel) {
     if (debug != null) {
         debug.logMessage(msg, data, debugLevel);
     }
   }

   // Drops tabs and line breaks, collapses runs of spaces and turns '+' and non-ASCII chars into numeric entities
   public String convertUTF8CharsToNumericEntityReferences(String input) {
     String retVal = null;
     debug.logMessage("Enter: convertUTF8CharsToNumericEntityReferences( ... )",6);
     // Capacity is doubled because each non-ASCII char or '+' grows into a multi-char entity, so
     // most inputs fit without the buffer regrowing.
     StringBuffer sb = new StringBuffer(input.length()*2);
     boolean isMS = false;     // whether the last appended char was a space
     try {
       for (int i=0; i<input.length(); i++) {
         char c = input.charAt(i);
         int intc = (int)c;
         // Tab (9), LF (10) and CR (13) are dropped outright; they are not turned into spaces, so
         // "a\tb" becomes "ab".
         if (intc == 9 || intc == 10 || intc ==13)
           ;// NOP - we are in whitespace
         else if (intc>127 || intc==43) {
           isMS = false;
           sb.append("&#").append(intc).append(';');
         }
         else if (intc == 32) {// space characters
           // Only the first space of a run is kept: "a   b" becomes "a b". A dropped tab or line
           // break does not reset isMS, so "a \n b" also gives "a b".
           if (! isMS) {
             sb.append(c);
             isMS = true; //only record when it is really adding (not ignoring) one space
           }
         }
          else {
           isMS = false;
           sb.append(c);
         }
       }
     }
     finally {
         // Taken in finally so the exit log still fires when the loop throws; the exception itself
         // still propagates.
         retVal = sb.toString();
         debug.logMessage("Exit: convertUTF8CharsToNumericEntityReferences()",retVal, 6);
     }
     return retVal;
   }
   public String getDownloadLogPath() {
     debug.logMessage("Enter: getDownloadLogPath()",2);
     String
       retval = null;
     try {
       String
         s = downloadDebug.writeLog();
       return retval = s;
     }
     finally {
       debug.logMessage("Exit: getDownloadLogPath()",retval,2);
     }
   }
   public String getDownloadLogContents() {
     debug.logMessage("Enter: getDownloadLogContents()",2);
     String
       retVal=null;
     try {
       return retVal = downloadDebug.getLogData();
     }
     finally {
       debug.logMessage("Exit: getDownloadLogContents()",retVal,2);
     }
   }

		public String isAppletInited () {
			return "1";
		}

    public void setObjectBankPath(String val) {
      debug.logMessage("Enter: setObjectBankPath()",val,2);
      try {
              // One trailing separator is removed, so "C:\bank\" becomes "C:\bank"; only the
              // platform's File.separator is checked, and a null value is stored as null.
              if ((val != null) && (val.endsWith(File.separator))) {
                val = val.substring(0, val.length() - 1);
              }
        objectBankPath = val;
      }
      finally {
        debug.logMessage("Exit: setObjectBankPath()",2);
      }
    }

    public String getSCID() {
      resetError();
      debug.logMessage("Enter: getSCID()",2);
      try {
        return scid;
      }
      finally {
        debug.logMessage("Exit: getSCID()",scid,2);
      }
    }



    public String getADSSessionToken() {
      resetError();
      debug.logMessage("Enter: getADSSessionToken()",2);
      try {
        return adsSessionToken;
      }
      finally {
        // The session token is masked as "***" in the log; a null token is logged as null so the
        // log still shows whether it was set.
        debug.logMessage("Exit: getADSSessionToken()",(adsSessionToken == null ? null : "***"),2);
      }
    }



    public String getEncryption() {
      resetError();
      debug.logMessage("Enter: getEncryption()",2);
      try {
        return (isDataEncrypted?"1":"0");
      }
      finally {
        debug.logMessage("Exit: getEncryption()",(isDataEncrypted?"1":"0"),2);
      }
    }


    public String getSecurityType() {
      resetError();
      debug.logMessage("Enter: getSecurityType()",2);
      try {
        return securityType;
      }
      finally {
        debug.logMessage("Exit: getSecurityType()",securityType,2);
      }
    }



    public String getID() {
      resetError();
      debug.logMessage("Enter: getID()",2);
      try {
        return id;
      }
      finally {
        debug.logMessage("Exit: getID()",id,2);
      }
    }

    public String getToken() {
      resetError();
      debug.logMessage("Enter: getToken()",2);
      try {
        return token;
      }
      finally {
        // Same masking as the ADS session token: the value itself never reaches the debug log.
        debug.logMessage("Exit: getToken()",(token == null ? null : "***"),2);
      }
    }


    public String getControlMode() {
      resetError();
      debug.logMessage("Enter: getControlMode()",2);
      try {
    	  // Any stored value other than 1, including a rejected or unparsed one, is reported as
    	  // "2", even though initiateASMT rejects such values.
    	  return (controlMode == 1 ? "1" : "2");
      }

      finally {
        debug.logMessage("Exit: getControlMode()",(controlMode == 1 ? "1" : "2"),2);
      }
    }


    public String getAdsSvcURL() {
      resetError();
      debug.logMessage("Enter: getAdsSvcURL()",2);
      try {
        // Throws NullPointerException if setAdsSvcURL was never given a valid URL, since adsSvcUrl
        // stays null.
        return adsSvcUrl.toString();
      }
      finally {
        debug.logMessage("Exit: getAdsSvcURL()",adsSvcUrl.toString(),2);
      }

    }

    public String getFatalHttpErrorEncountered () {
  	  return (fatalHttpErrorEncountered  ? "true" : "false");
    }

    public String getDebugLevel() {
      resetError();
      debug.logMessage("Enter: getDebugLevel()",2);
      try {
        return Integer.toString(debugLevel);
      }
      finally {
        debug.logMessage("Exit: getDebugLevel()",Integer.toString(debugLevel),2);
      }
    }



    public String getTransmitTimeoutSecond() {
      resetError();
      debug.logMessage("Enter: getTransmitTimeoutSecond()",2);
      try {
        return Integer.toString(transmitTimeout);
      }
      finally {
        debug.logMessage("Enter: getTransmitTimeoutSecond()",Integer.toString(transmitTimeout),2);
      }
    }

    public void setAdsSvcURL(String val) {
      resetError();
      debug.logMessage("Enter: setAdsSvcURL()",val,2);
      try {
        adsSvcUrl = new URL(val);
      }
      catch (MalformedURLException mue) {
        debug.logMessage("setAdsSvcURL(): Invalid param value passed in: " + mue.getMessage(), 1);
        debug.logMessage("ErrorInfo: 0002", 1);
        // Error codes accumulate as a comma-terminated list, e.g. "0002,0005,"; resetError at the
        // start of the next call is expected to clear it.
        errorInfo += "0002,";
        debug.logException("setAdsSvcURL():", mue, 1);
      }
      finally {
        debug.logMessage("Exit: setAdsSvcURL()",2);
      }
    }

    public void setDebugLevel(String val) {
      resetError();
      debug.logMessage("Enter: setDebugLevel()",val,2);
      try {
        debugLevel = Integer.parseInt(val);
      }
      catch (NumberFormatException nfe1) {
        debug.logMessage("setDebugLevel(): Invalid param value passed in: " + nfe1.getMessage(), 1);
        // Unlike the other numeric setters, a bad value here resets the field to 0 instead of
        // keeping the previous one.
        debugLevel = 0;
        debug.logMessage("ErrorInfo: 0001", 1);
        errorInfo += "0001,";
        debug.logException("setDebugLevel():", nfe1, 1);
      }
      finally {
        debug.logMessage("Exit: setDebugLevel()",2);
      }
    }


    public void setTransmitTimeoutSecond(String val) {
      debug.logMessage("Enter: setTransmitTimeoutSecond()",val,2);

      resetError();
      try {
        transmitTimeout = Integer.parseInt(val);
      }
      catch (NumberFormatException nfe2) {
        debug.logMessage("setTransmitTimeoutSecond(): Invalid param value passed in: " + nfe2.getMessage(), 1);
        debug.logMessage("ErrorInfo: 0005", 1);
        errorInfo += "0005,";
        debug.logException("setTransmitTimeoutSecond():", nfe2, 1);
      }
      finally {
        debug.logMessage("Exit: setTransmitTimeoutSecond()",2);
      }
    }


    public void setEncryption(String val) {
      debug.logMessage("Enter: setEncryption()",val,2);

      resetError();
      try {
        // Any non-zero integer turns encryption on; "2" and "-1" both count as enabled.
        isDataEncrypted = (Integer.parseInt(val) != 0);
      }
      catch (NumberFormatException nfe1) {
        debug.logMessage("setEncryption(): Exception w/ param encryption: " + nfe1.getMessage(),1);
        debug.logMessage("ErrorInfo: 0004", 1);
        errorInfo += "0004,";
        debug.logException("setEncryption():", nfe1, 1);
      }
      debug.logMessage("Exit: setEncryption()",val,2);
    }

    public void setRestartNumber(String val) {
    	debug.logMessage("Enter: setRestartNumber()",val,2);

    	try {
    		int ival = Integer.parseInt(val);

    		// With no bgDataManager the value is dropped silently and no error code is recorded.
    		if (bgDataManager != null) bgDataManager.setRestartNumber(ival);

    	}
    	catch (NumberFormatException nfe) {
            // An unparsable restart number falls back to 0 without adding an error code.
            if (bgDataManager != null) bgDataManager.setRestartNumber(0);
    	}
    	finally {
    		 debug.logMessage("Exit: setRestartNumber()",2);
    	}
    }

    public void setSecurityType(String val) {
      debug.logMessage("Enter: setSecurityType()",val,2);

      resetError();
      securityType = val;
      debug.logMessage("Exit: setSecurityType()",val,2);
    }

    public void setLMSSessionId(String val) {
      debug.logMessage("Enter: setLMSSessionId()",val,2);

      resetError();
      lmsSessionId = val;
      debug.logMessage("Exit: setLMSSessionId()",val,2);
    }

    public void setSCID(String val) {
      debug.logMessage("Enter: setSCID()",val,2);

      resetError();

      downloadDebug.logMessage("Set SCID",val);

      scid = val;
      debug.logMessage("Exit: setSCID()",scid,2);
    }


    public void setID(String val) {
      debug.logMessage("Enter: setID()",val,2);

      resetError();
      id = val;
      debug.logMessage("Exit: setID()",val,2);
    }


    public void setToken(String val) {
      debug.logMessage("Enter: setToken()",(val == null ? null : "***"),2);
      resetError();
      token = val;
      debug.logMessage("Exit: setToken()",(val == null ? null : "***"),2);
    }


    public void setControlMode(String val) {
      debug.logMessage("Enter: setControlMode()",val,2);

      resetError();
      try {
        // The parsed value is stored before validation, so an out-of-range number stays in
        // controlMode and later makes initiateASMT fail with 0003.
        controlMode = Integer.parseInt(val);

        if ((controlMode != 1) && (controlMode != 2)) {
          debug.logMessage("setControlMode(): Invalid control mode, using default", 1);
          debug.logMessage("ErrorInfo: 0012", 1);
          errorInfo += "0012,";
        }
      }
      catch (NumberFormatException nfe1) {
        debug.logMessage("setControlMode(): Exception w/ param CONTROL_MODE: " + nfe1.getMessage(),1);
        debug.logMessage("ErrorInfo: 0012", 1);
        errorInfo += "0012,";
        debug.logException("setControlMode():", nfe1, 1);
      }

      debug.logMessage("Exit: setControlMode()",val,2);
    }

    public void setTransmitMaxRetryCount(String val) {
      debug.logMessage("Enter: setTransmitMaxRetryCount()",val,2);

      resetError();
      try {
        transmitMaxRetryCount = Integer.parseInt(val);
      }
      catch (NumberFormatException nfe2) {
        debug.logMessage("ErrorInfo: 0010", 1);
        errorInfo += "0010,";
        debug.logException("setTransmitMaxRetryCount():", nfe2, 1);
      }
      finally {
        debug.logMessage("Exit: setTransmitMaxRetryCount()",2);
      }
    }


    public void initialize() {
      debug.logMessage("Enter: initialize()",2);
      resetError();

      debug.logMessage("Exit: initialize()",2);
    }

    public void enableBGHeartbeats(String enableBGHb) {
      debug.logMessage("Enter: enableBGHeartbeats()","enableBGHb: " + enableBGHb,2);
      resetError();

      // A non-numeric argument throws NumberFormatException out of this method; only exactly 1
      // enables heartbeats.
      boolean isEnableBGHb = (Integer.parseInt(enableBGHb) == 1);

      if (bgDataManager != null)
        bgDataManager.enableBGHearbeats(isEnableBGHb);
      else
      {
        debug.logMessage("ErrorInfo: 0013", 1);
        errorInfo += "0013,";
        debug.logMessage("ERROR: enableBGHeartbeats()","bgDataManager not found",1);
      }
      debug.logMessage("Exit: enableBGHeartbeats()",2);
    }


    public String initiateASMT(String asmt, String _initiationType, String adsTokenForRestart) {
      debug.logMessage("Enter: initiateASMT()","asmt: " + asmt + "\ninitiationType: " + _initiationType
                                      + "\nadsTokenForRestart: " + adsTokenForRestart,2);

      resetError();
      String retVal = "";

      // Only one assessment may be open at a time; cm is never cleared in this class once set.
      if (cm != null) {
        debug.logMessage("ErrorInfo: 0014", 1);
        errorInfo += "0014,";
        return "ERROR: Assessment already open";
      }

      /*
      initiationType:
      1: Preview
      2: Download
      3: Proctor Download
      other: regular ADS session
      */

      boolean isPreviewMode = false;
      boolean isDownloadMode = false;
      boolean isProctorMode = false;
      
      try {
        // Type 3 counts as both proctor and download mode, and anything other than 1, 2 or 3 is a
        // regular session. A non-numeric type throws into the outer catch.
        isPreviewMode = (Integer.parseInt(_initiationType) == 1);
        isProctorMode = (Integer.parseInt(_initiationType) == 3);
        isDownloadMode = ((isProctorMode) || (Integer.parseInt(_initiationType) == 2));


        if (isDownloadMode) {
          // Download logging is switched on or off for each call, so the download log covers only
          // the most recent initiation.
          downloadDebug.enableLogging();
          downloadDebug.logMessage("Opening Assessment in download mode", "asmt id: " + asmt + " isProctorMode: " + isProctorMode);
        }
        else
          downloadDebug.disableLogging();

        // for proctor downloads, first translate asmt name to id
        if (isProctorMode) {
          // The proctor caller passes an assessment name; it must be resolved to an id before the
          // content manager opens it.
          debug.logMessage("initiateASMT()","Proctor Download Mode. Translating Assessment name to id.",2);

          StringBuffer msgUrlStr = new StringBuffer();

          constructUrlMethodIdTokenType("GetOBAsmt",msgUrlStr);

          msgUrlStr.append("&AA_ASMT_ID=");
          msgUrlStr.append(asmt);

          String response = new String (httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", null, null, null, isDownloadMode));
          try {
            debug.logMessage("initiateASMT()","Server reponse: " + response, 6);
            Document xmlDoc = xmlDocBuilder.parse(new InputSource((new StringReader(response))));

          // The first asmt_id element's text replaces asmt. A missing element or empty text throws
          // and is reported as 0044.
          asmt = xmlDoc.getElementsByTagName("asmt_id").item(0).getFirstChild().getNodeValue();

          debug.logMessage("initiateASMT()","Asmt: " + asmt, 6);
          }
          catch (Exception idEx) {
          debug.logMessage("initiateASMT() in " + " proctorMode" + ": Exception occurred while getting assessment id from name " + idEx.getMessage(), 1);
          debug.logMessage("initiateASMT() in " + " proctorMode", "msgUrlStr=" + msgUrlStr.toString() +
                               "\n\rServer reponse=" + response,1);
          debug.logMessage("ErrorInfo: 0044", 1);
          errorInfo += "0044,";
          debug.logException("initiateASMT():", idEx, 1);
          retVal = "ERROR: Unable to retrieve asmt id from name";
          return retVal;
          }

        }


        // Only regular sessions start a server-side ADS session and turn on background async
        // messages; preview and download modes turn them off.
        if (!isPreviewMode && !isDownloadMode) {
          StringBuffer msgUrlStr = new StringBuffer();
          // Arguments are appended without URL encoding, so values containing '&' or spaces go to
          // the server as is.
          msgUrlStr.append(adsSvcUrl);
          msgUrlStr.append("?METHOD=StartADSSession&ASMT=").append(asmt    );
          msgUrlStr.append("&ID="                 ).append(lmsSessionId);
          msgUrlStr.append("&TOKEN="              ).append(token        );
          msgUrlStr.append("&RESTART_ADS_TOKEN="  ).append(adsTokenForRestart);

          String response = new String (httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", null, null, null, isDownloadMode));
          try {

            debug.logMessage("initiateASMT()","Server reponse: " + response, 6);
            Document xmlDoc = xmlDocBuilder.parse(new InputSource((new StringReader(response))));
            // The token is read from the first ads_token element; any parse or lookup failure
            // returns 0015 before a content manager is created.
            adsSessionToken = xmlDoc.getElementsByTagName("ads_token").item(0).getFirstChild().getNodeValue();
          }
          catch (Exception sessionEx) {
            debug.logMessage("initiateASMT(): Exception occured while loading session " + sessionEx.getMessage(), 1);
            debug.logMessage("initiateASMT()", "msgUrlStr=" + msgUrlStr.toString() +
                                 "\n\rServer reponse=" + response,1);
            debug.logMessage("ErrorInfo: 0015", 1);
            errorInfo += "0015,";
            debug.logException("initiateASMT():", sessionEx, 1);
            retVal = "ERROR: Unable to start ADS session";
            return retVal;
          }

          bgDataManager.enableBGAsyncMessages(true);
        }
        else
          bgDataManager.enableBGAsyncMessages(false);


        // controlMode 1 selects server content management and 2 local; the default branch returns
        // before cm is set, so a later retry is still allowed.
        switch (controlMode) {
          case 1:
            cm = new ServerContentManager(isDownloadMode);
            break;
          case 2:
            cm = new LocalContentManager (isDownloadMode);
            break;
          default:
            // invalid control mode
            debug.logMessage("ErrorInfo: 0003", 1);
            errorInfo += "0003,";
            retVal = "ERROR: Invalid Control Mode.";
            return retVal;
        }

        // cm stays set even when opening fails, so later calls get "Assessment already open".
        retVal = ( (cm.openAssesment (asmt)) ? "OK" : "ERROR: Unknown");

        if (isDownloadMode) {
          if (retVal.equals("OK"))
            downloadDebug.logMessage("Assessment succesfully opened in download mode");
          else
            downloadDebug.logMessage("An error occured while opening assessment.");
        }


      }
      catch (Exception ex) {

        if (isDownloadMode) {
          downloadDebug.logMessage("An exception occured while opening the assessment.");
        }

        // bgDataManager is used without a null check here and in the branches above, unlike
        // enableBGHeartbeats.
        bgDataManager.enableBGAsyncMessages(false);
        debug.logException("initiateASMT():", ex, 1);
        // The 0016 code is logged but not added to errorInfo.
        debug.logMessage("ErrorInfo: 0016", 1);
        retVal = "ERROR: Exception while initiating assessment.";
      }
      finally {
        debug.logMessage("Exit: initiateASMT()",retVal,2);
      }

      return retVal;
    }


    public String getDecryptedASMTXml() {
      debug.logMessage("Enter: getDecryptedASMTXml()",2);
      resetError();

      try {
        // Throws NullPointerException if no assessment was opened, since cm is still null.
        return convertUTF8CharsToNumericEntityReferences(cm.returnManifestXML());
      }
      finally {
        debug.logMessage("Exit: getDecryptedASMTXml()",2);
      }
    }

}
