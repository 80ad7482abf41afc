package com.evdemex.ADS;

import com.evdemex.util.CryptoLE.Crypto;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Applet that reads its parameters, checks the temp and object bank file
 * systems and runs the worker threads.
 */
public class Communicator extends JApplet
{
    static boolean isMacOSX;

    static final long serialVersionUID = 0;
    protected static final String
        lastChangedRevision = "$LastChangedRevision: 379 $";
    protected static final String
        lastChangedDate = "$LastChangedDate: 2006-07-13 12:19:01 -0700 (Thu, 13 Jul 2006) $";

    // Variables for the applet's data
    private boolean fatalHttpErrorEncountered = false;
    private URL adsSvcUrl;
    private int  debugLevel;
    private int transmitTimeout;
    private int transmitInterval;
    private int transmitMaxRetryTime;
    private int downloadMaxRetryTime;
    private int transmitMaxRetryCount;
    private String scid;
    private String lmsSessionId;
    private String adsSessionToken;
    private String id;
    private String token;
    private String objectBankPath;
    private int controlMode;
    /**
     * These are the only control modes that are accepted. Any other parsed value is replaced by
     * SERVER_MODE in init.
     */
    private final int SERVER_MODE = 1;
    private final int LOCAL_MODE = 2;
    private String securityType;
    private boolean isDataEncrypted;
    private Hashtable keyRing = new Hashtable();
    private String errorInfo = "";
    private String asyncErrorInfo = "";

    // Instances of other classes
    private HTTPComm httpComm;
    private Decryptor decryptor;
    private FileManager fileManager;
    private DebugStream debug;
    private DownloadDebugStream downloadDebug;
    private BGDataManager bgDataManager;
    private FileComm fileComm;
    private XMLTransformer xmlTransformer;

    // Threads for the various classes
    private Thread httpCommThread;
    private Thread decryptorThread;
    private Thread fileManagerThread;
    private Thread debugThread;
    private Thread downloadDebugThread;
    private Thread bgThread;
    private Thread fileCommThread;
    private Thread xmlTransformThread;

    private DocumentBuilder xmlDocBuilder;
    private DocumentBuilder xmlDocBuilderBG;

    private ContentManager cm;

    private static final int INTC_PLUS = 0x002B;
    private static final int INTC_TAB = 0x0009;
    private static final int INTC_LF = 0x000A;
    private static final int INTC_CR = 0x000D;
    private static final int INTC_SP = 0X0020;

    /**
     * Returns String describing the error encountered during the lifetime of 
     * this instance of the applet.
     * 
     * @return String of error numbers describing problems. Errors are 
     * comma-separated, eg "0001,0002,0003"
     * @see #asyncErrorInfo
     */
    public String getErrorInfo()
    {
        // Logged at level 2, which is the same level used for method entry and exit tracing.
        debug.logMessage("Enter/Exit: getErrorInfo()", " errorInfo:"+errorInfo, 2);
        return errorInfo; 
    }
    
    /**
     * Resets the internal member variable used to track async errors
     * @see #asyncErrorInfo
     */
    public void resetAsyncErrorInfo()
    {
        // Only the async error string is cleared here. errorInfo is reset only at the start of
        // init.
        asyncErrorInfo = "";
    }
    
    /**
     * Returns String describing the error encountered asynchronously 
     * during the lifetime of this instance of the applet.
     * 
     * @return String of error numbers describing problems. Errors are 
     * comma-separated, eg "0001,0002,0003"
     * @see #resetAsyncErrorInfo
     */
    public String getAsyncErrorInfo()
    {
        debug.logMessage("Enter/Exit: getAsyncErrorInfo()", " asyncErrorInfo:"+asyncErrorInfo, 2);
        // The caller is expected to read this string, then call resetAsyncErrorInfo, so that old
        // errors are not reported again.
        return asyncErrorInfo; 
    }

    /**
     * Cleans up everything that the applet was doing
     */
    public void destroy()
    {
        debug.logMessage("Enter Communicator::destroy()", 2);
        // Pending data is flushed before any worker is killed, so the background and HTTP threads
        // are still running while the flush happens.
        flushAllDataAndEndBGThread();
        // The superclass destroy runs before the workers are killed, so the workers may still be
        // running at that point.
        super.destroy();
        // bgThread is assigned right after bgDataManager, so a non-null thread means the manager
        // exists too. The same pairing holds for the debug, file comm and XML transformer checks.
        if(bgThread!=null)
            bgDataManager.kill();
        if(httpComm!=null)
            httpComm.kill();
        if(decryptor!=null)
            decryptor.kill();
        if(fileManager!= null)
            fileManager.kill();
        if(downloadDebug!= null)
            downloadDebug.kill();
        if(debugThread!= null)
            debug.kill();
        if(fileCommThread!=null)
            fileComm.kill();
        if(xmlTransformThread!=null)
            xmlTransformer.kill();
    }
    
    /**
     * Deletes the temporary files created after the content is downloaded
     */
    public void deleteTempAssetFiles()
    {
        debug.logMessage("Enter: deleteTempAssetFiles()", 2);
        fileManager.manageFile(null, null, null, FileManager.DELETE_TEMP_FILES);
        debug.logMessage("Exit: deleteTempAssetFiles()", 2);
    }

    /**
     * Sets up the threads and initializes the variables
     */
    public void init()
    {
        // Clears the error string before the debug stream exists, so it must not log anything.
        resetError();
        debug = new DebugStream();
        debugThread = new Thread(debug);
        debugThread.start();
        
        downloadDebug = new DownloadDebugStream();
        downloadDebugThread = new Thread(downloadDebug);
        downloadDebugThread.start();

        try
        {
            // Waits one second after starting the two debug stream threads, before anything else
            // is logged through them.
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }

        try
        {
            // Integer.parseInt throws NumberFormatException on null too, so a missing parameter
            // ends in the same catch block as a malformed one.
            debugLevel = Integer.parseInt(getParameter("DEBUG_LEVEL"));
        }
        catch (NumberFormatException nfe)
        {
            debugLevel = 0;
            debug.logMessage("ErrorInfo: 0001", 1);
            // Error codes pile up in the order they are found, each followed by a comma, so the
            // string keeps a trailing comma, for example "0001,0003,".
            errorInfo += "0001,";
            debug.logException("init():", nfe, 1);
        }

        debug.logMessage("init()","Communicator applet version: " + Version.version, 1);
        debug.logMessage("init()","Communicator applet date: " + Version.changeDate, 1);
        
        debug.logMessage("Enter: init()", 2);
        
        // ensure correct Java version

        //
        // JAVA REQUIREMENT CHECK
        //

        String version = System.getProperty("java.version");
        // A suffix such as "-ea" is dropped from the first character that is not a digit, '.' or
        // '_', so "17-ea" reads as 17.
        StringTokenizer strtok = new StringTokenizer(version.replaceAll("[^0-9._].*", ""), "._");
        
        // each version component takes two decimal digits, eg 1.4.2_05 -> 1040205
        long lversion=0;
        // The loop always takes four components, and missing ones count as zero, so "1.5.0" gives
        // 1, 105, 10500, 1050000, and "1.4.2_05" gives 1040205.
        for(int i=0;i<4;i++){lversion *=100;if(strtok.hasMoreTokens())lversion+= Integer.parseInt(strtok.nextToken());}
        // A numeric compare works because every component is given two decimal digits. A component
        // of 100 or more would spill into the next slot.
        if(lversion<1040205L) {
            debug.logMessage("ErrorInfo: 0034", 1);
            errorInfo += "0034,";
            debug.logMessage("init():", "Incorrect Java version installed. Required: 1.4.2_05. Installed: " + version, 1);
            
            // TODO : How would we want to handle this? Correct course of 
            // action is probably to prevent the course from running
        }

        try
        {
            adsSvcUrl = new URL(this.getParameter("ADS_SVC_URL"));
            debug.logMessage("ADS Url from param: " + this.getParameter("ADS_SVC_URL"), 6);
            downloadDebug.logMessage("Parameter ADS_SVC_URL", adsSvcUrl.toString());
        }
        catch (MalformedURLException mue)
        {
            // TODO: What should we do here? Probably, log error and exit.
            debug.logMessage("init(): Exception w/ param AD_SVC_URL: " + mue.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0002", 1);
            errorInfo += "0002,";
            downloadDebug.logMessage("Parameter ADS_SVC_URL", "<not set>");
            debug.logException("init():", mue, 1);
        }
        
        try
        {
            controlMode = Integer.parseInt(this.getParameter("CONTROL_MODE"));
            debug.logMessage("Control mode from param: " + this.getParameter("CONTROL_MODE"), 6);
            downloadDebug.logMessage("Parameter CONTROL_MODE", "" + controlMode); 
            // A number that parses but is neither 1 nor 2 falls back to SERVER_MODE and adds no
            // error code. If parsing fails, controlMode keeps its default of 0.
            if (controlMode != SERVER_MODE && controlMode != LOCAL_MODE)
            {
                debug.logMessage("init(): Invalid control mode, using default", 1);
                controlMode = SERVER_MODE;
            }
        }
        catch (NumberFormatException nfe)
        {
            // TODO: What should we do here? Probably, log error and exit.
            debug.logMessage("init(): Exception w/ param CONTROL_MODE: " + nfe.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0003", 1);
            errorInfo += "0003,";
            downloadDebug.logMessage("Parameter CONTROL_MODE", "<not set>");
            debug.logException("init():", nfe, 1);
        }

        securityType = this.getParameter("SECURITY_TYPE");
        debug.logMessage("Security type from param: " + this.getParameter("SECURITY_TYPE"), 6);
        downloadDebug.logMessage("Parameter SECURITY_TYPE", securityType);
        
        lmsSessionId = this.getParameter("ID");
        debug.logMessage("ID from param: " + this.getParameter("ID"), 6);
        downloadDebug.logMessage("Parameter ID", lmsSessionId);
        
        token = this.getParameter("TOKEN");
        // the token itself is kept out of the logs
        debug.logMessage("TOKEN from param: " + (token == null ? "null" : "****"), 6);
        downloadDebug.logMessage("Parameter TOKEN", token == null ? null : "****");
        
        scid = this.getParameter("SCID");
        debug.logMessage("SCID from param: " + this.getParameter("SCID"), 6);
        downloadDebug.logMessage("Parameter SCID", scid);
        
        try
        {
            // Any nonzero integer means the data is encrypted. A non-numeric value leaves the flag
            // false and records error 0004.
            isDataEncrypted = Integer.parseInt(getParameter("IS_DATA_ENCRYPTED")) != 0;
            debug.logMessage("Data encrypted  from param: " + this.getParameter("IS_DATA_ENCRYPTED"), 6);
            downloadDebug.logMessage("Parameter IS_DATA_ENCRYPTED", "" + isDataEncrypted);
        }
        catch (NumberFormatException nfe)
        {
            debug.logMessage("init(): Exception w/ param encryption: " + nfe.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0004", 1);
            errorInfo += "0004,";
            downloadDebug.logMessage("Parameter IS_DATA_ENCRYPTED", "<not set>"); 
            debug.logException("init():", nfe, 1);
        }

        //
        // MESSAGE HANDLING THREAD SETUP (transmit, frequency, etc)
        //

        try
        {
            transmitTimeout = Integer.parseInt(this.getParameter("TRANSMIT_TIMEOUT_SECONDS"));
            debug.logMessage("Transmit timeout from param: " + this.getParameter("TRANSMIT_TIMEOUT_SECONDS"), 6);
            downloadDebug.logMessage("Parameter TRANSMIT_TIMEOUT_SECONDS", ""+transmitTimeout);
        }
        catch (NumberFormatException nfe)
        {
            debug.logMessage("init(): Exception w/ param TransmitTimeoutSeconds: " + nfe.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0005", 1);
            errorInfo += "0005,";            
            downloadDebug.logMessage("Parameter TRANSMIT_TIMEOUT_SECONDS", "<not set>");
            debug.logException("init():", nfe, 1);

        }

        try
        {
            transmitInterval = Integer.parseInt(this.getParameter("TRANSMIT_INTERVAL_SECONDS"));
            debug.logMessage("Transmit interval from param: " + this.getParameter("TRANSMIT_INTERVAL_SECONDS"), 6);
            downloadDebug.logMessage("Parameter TRANSMIT_INTERVAL_SECONDS", ""+transmitInterval);
        }
        catch (NumberFormatException nfe)
        {
            debug.logMessage("init(): Exception w/ param TransmitIntervalSeconds: " + nfe.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0006", 1);
            errorInfo += "0006,";
            downloadDebug.logMessage("Parameter TRANSMIT_INTERVAL_SECONDS", "<not set>");
            debug.logException("init():", nfe, 1);
        }

        try
        {
            debug.logMessage("Setting up xml document parser", 6);
            xmlDocBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A separate builder is made for background use, because a DocumentBuilder instance is
            // not meant to be shared between threads.
            xmlDocBuilderBG = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (Exception e)
        {
            debug.logMessage("init(): Exception while creating XMLDocBuilder: " + e.getMessage(), 1);
            debug.logMessage("ErrorInfo: 0007", 1);
            errorInfo += "0007,";
            debug.logException("init():", e, 1);

        }

        objectBankPath = getParameter("OBJECT_BANK_PATH");
        if (objectBankPath != null)
        {
            // Only one trailing separator is removed, for example "C:\bank\" becomes "C:\bank".
            // Paths built later add File.separator themselves.
            if (objectBankPath.endsWith(File.separator))
                objectBankPath = objectBankPath.substring(0, objectBankPath.length() - 1);
        }
        debug.logMessage("Object bank from param " + this.getParameter("OBJECT_BANK_PATH"), 6);
        // The object bank path is required only in LOCAL_MODE. In other modes a missing path adds
        // no error code.
        if (controlMode == LOCAL_MODE) {
            downloadDebug.logMessage("Parameter OBJECT_BANK_PATH", ""+objectBankPath);
            if (objectBankPath ==null) {
                debug.logMessage("ErrorInfo: 0008", 1);
                errorInfo += "0008,";
                downloadDebug.logMessage("Parameter OBJECT_BANK_PATH", "<not set>");
            }          
        }

        try
        {
            transmitMaxRetryTime = Integer.parseInt(this.getParameter("TRANSMIT_MAX_RETRY_TIME"));
            downloadDebug.logMessage("Parameter TRANSMIT_MAX_RETRY_TIME", ""+transmitMaxRetryTime);
            debug.logMessage("Transmit max retry time from param: " + this.getParameter("TRANSMIT_MAX_RETRY_TIME"), 6);
            // Values of 1 or below are raised to 2: a retry waits from 1 second up to one less
            // than this, so the range is never empty.
            if (transmitMaxRetryTime <= 1)
                transmitMaxRetryTime = 2;
        }
        catch (NumberFormatException nfe)
        {
            //TODO: How do we handle this? Possibly default, then log a warning
            debug.logMessage("ErrorInfo: 0009", 1);
            errorInfo += "0009,";            
            downloadDebug.logMessage("Parameter TRANSMIT_MAX_RETRY_TIME", "<not set>");
            debug.logException("init():", nfe, 1);
        }

        try
        {
            downloadMaxRetryTime = Integer.parseInt(getParameter("DOWNLOAD_MAX_RETRY_TIME"));
            downloadDebug.logMessage("Parameter DOWNLOAD_MAX_RETRY_TIME", ""+downloadMaxRetryTime);
            debug.logMessage("Download max retry time from param: " + this.getParameter("DOWNLOAD_MAX_RETRY_TIME"), 6);
            // This uses the same floor of 2 as the transmit retry time.
            if (downloadMaxRetryTime <= 1)
                downloadMaxRetryTime = 2;
        }
        catch (NumberFormatException nfe)
        {
            // Unlike the other numeric parameters, a bad or missing value here falls back to 5 and
            // adds no error code.
            downloadMaxRetryTime = 5;
            debug.logMessage("Parameter DOWNLOAD_MAX_RETRY_TIME using default=" + downloadMaxRetryTime, 1);
            downloadDebug.logMessage("Parameter DOWNLOAD_MAX_RETRY_TIME", "using default=" + downloadMaxRetryTime);
        }

        try
        {
            transmitMaxRetryCount = Integer.parseInt(this.getParameter("TRANSMIT_MAX_RETRY_COUNT"));
            debug.logMessage("Max retry count from param: " + this.getParameter("TRANSMIT_MAX_RETRY_COUNT"), 6);
            downloadDebug.logMessage("Parameter TRANSMIT_MAX_RETRY_COUNT", ""+transmitMaxRetryCount);
        }
        catch (NumberFormatException nfe)
        {
            debug.logMessage("ErrorInfo: 0010", 1);
            errorInfo += "0010,";            
            downloadDebug.logMessage("Parameter TRANSMIT_MAX_RETRY_COUNT", "<not set>");
            debug.logException("init():", nfe, 1);
        }

        // ensure that the temporary file space is accessable by the applet and non-blank.
        try {
            debug.logMessage("Attempting to verify temp filesystem write/read capability", 6);
            // createTempFile uses the platform temp directory, so this tests where the temp asset
            // files will live, not the object bank.
            File tmpFile = File.createTempFile("STG_test", ".txt");
            FileOutputStream fout = new FileOutputStream(tmpFile);
            String testString = "This is a test string";
            fout.write(testString.getBytes());
            fout.flush();
            fout.close();
            
            debug.logMessage("Write succeeded, attempting read", 6);
            FileInputStream fin = new FileInputStream(tmpFile);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] tmpBuffer = new byte[1024];
            int read = -1;
            // read returns -1 at end of stream, and with a nonempty buffer it never returns 0, so
            // the loop ends at end of file.
            while ((read = fin.read(tmpBuffer, 0, tmpBuffer.length)) > 0)
            {
                bout.write(tmpBuffer, 0, read);
            }
            fin.close();
            debug.logMessage("Read completed", 6);
            // Both the write and this decode use the platform default charset, so the round trip
            // compares like with like.
            String readString = new String(bout.toByteArray());
    
            // An error here means the file could be opened but the contents came back changed. An
            // exception instead goes to the catch block and records 0048.
            if (!readString.equals(testString)) {
                debug.logMessage("ErrorInfo: 0038", 1);
                errorInfo += "0038,";
                debug.logMessage("init():", "Data was successfully written/read from temp file but integrity failed.", 1);
                downloadDebug.logMessage("Temp file system is inaccessible or permissions are incorrect.");
            }
            else {
                debug.logMessage("Data verified. Temp filesystem is OK", 6);
                downloadDebug.logMessage("Temp filesystem is OK.");
            }
            
            // The test file is removed only when no exception was thrown above.
            tmpFile.delete();
        }
        catch (Exception e) {
            debug.logMessage("ErrorInfo: 0048", "Exception while accessing temp folder", 1);
            errorInfo += "0048,";
            debug.logException("init():", e, 1);
            downloadDebug.logMessage("Temp file system is inaccessible or permissions are incorrect.");
        }
        
        // Ensure that the object bank path is a good one by writing a simple string to a file and verifying its contents
        // The check is skipped in SERVER_MODE.
        try {
            // Any mode other than SERVER_MODE runs this check, and that includes the value 0 that
            // is left when CONTROL_MODE fails to parse.
            if (controlMode != SERVER_MODE)
            {
                String testString = "This is a test string";
                debug.logMessage("Attempting to verify object bank filesystem write/read capability", 6);
                // The fixed file name means each run overwrites the same test file in the object
                // bank.
                File tmpFile = new File(objectBankPath + File.separator + "STG_test.txt");
                FileOutputStream fout = new FileOutputStream(tmpFile);
                fout.write(testString.getBytes());
                fout.flush();
                fout.close();
                
                debug.logMessage("Write suceeded. Testing read.", 6);
                FileInputStream fin = new FileInputStream(tmpFile);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] tmpBuffer = new byte[1024];
                int read = -1;
                while ((read = fin.read(tmpBuffer, 0, tmpBuffer.length)) > 0)
                {
                    bout.write(tmpBuffer, 0, read);
                }
                fin.close();
                debug.logMessage("Read completed.", 6);
                String readString = new String(bout.toByteArray());
                
        
                if (!readString.equals(testString)) {
                    debug.logMessage("ErrorInfo: 0039", 1);
                    errorInfo += "0039,";
                    downloadDebug.logMessage("Objectbank file system is inaccessible or permissions are incorrect.");
                    debug.logMessage("init():", "Data was successfully written/read from file in object bank but integrity failed.", 1);
                }
                else {
                    debug.logMessage("Data verified. Object bank is OK", 6);
                    downloadDebug.logMessage("Objectbank filesystem is OK.");
                }
                // This delete is skipped if writing or reading throws, which leaves the test file
                // in place.
                tmpFile.delete();
            }
        }
        catch (Exception e) {
            debug.logMessage("ErrorInfo: 0029", 1);
            errorInfo += "0029,";
            debug.logException("init():", e, 1);
            downloadDebug.logMessage("Objectbank file system is inaccessible or permissions are incorrect.");
        }

        //
        // CREATE AND START COMMUNICATION THREADS
        // (and a few other manager threads)
        //
        try
        {
            // All worker threads start inside one try block. If one constructor throws, the later
            // ones are never created and their fields stay null, and a single error 0011 is
            // recorded.
            debug.logMessage("Starting HTTP thread", 6);
            httpComm = new HTTPComm();
            httpCommThread = new Thread(httpComm);
            httpCommThread.start();

            debug.logMessage("Starting file manager thread", 6);
            fileManager = new FileManager();
            fileManagerThread = new Thread(fileManager);
            fileManagerThread.start();

            debug.logMessage("Starting file comm thread", 6);
            fileComm = new FileComm();
            fileCommThread = new Thread(fileComm);
            fileCommThread.start();

            debug.logMessage("Starting bgDatamanager thread", 6);
            bgDataManager = new BGDataManager();
            bgThread = new Thread(bgDataManager);
            bgThread.start();

            debug.logMessage("Starting decryptor thread", 6);
            decryptor = new Decryptor();
            decryptorThread = new Thread(decryptor);
            decryptorThread.start();

            // This call is placed after the decryptor thread starts and before the XML transformer
            // is created.
            downloadDebug.setFileName();

            debug.logMessage("Starting xml transformer thread", 6);
            xmlTransformer = new XMLTransformer();
            xmlTransformThread = new Thread(xmlTransformer);
            xmlTransformThread.start();
        }
        catch (Exception e)
        {
            debug.logMessage("ErrorInfo: 0011", 1);
            errorInfo += "0011,";
            debug.logException("init():", e, 1);
            downloadDebug.logMessage("An internal application error has occured.", "Unable to start all required threads.");
        }
       
        try {
            // A missing or non-numeric restart number records 0035 and falls back to 0.
            int restartNumber = Integer.parseInt(this.getParameter("RESTART_NUMBER"));
            downloadDebug.logMessage("Parameter RESTART_NUMBER", ""+restartNumber);
            debug.logMessage("Restart number from param: " + restartNumber, 6);
            bgDataManager.setRestartNumber(restartNumber);
        }
        catch (NumberFormatException nfe2) {
            // Set the restart value to 0 by default
            debug.logException("init():", nfe2, 1);
            debug.logMessage("ErrorInfo: 0035", 1);
            errorInfo += "0035,";            
            downloadDebug.logMessage("Missing Parameter RESTART_NUMBER", "Using default value=0");
            // This null check covers the case where the thread setup above failed before
            // bgDataManager was assigned.
            if(bgDataManager!=null)
                bgDataManager.setRestartNumber(0);
        }

        debug.logMessage("Exit: init()", 2);
    }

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
     boolean lastWasSpace = false;     // whether the last appended char was a space
     try {
       for (int i=0; i<input.length(); i++) {
         char c = input.charAt(i);
         int intc = c;
         // Tab (9), LF (10) and CR (13) are dropped outright; they are not turned into spaces, so
         // "a\tb" becomes "ab".
         if (intc == INTC_TAB || intc == INTC_LF || intc == INTC_CR)
           ;// NOP - we are in whitespace
         else if (intc>127 || intc==INTC_PLUS) {
           lastWasSpace = false;
           sb.append("&#").append(intc).append(';');
         }
         else if (intc == INTC_SP) {// space characters
           // Only the first space of a run is kept: "a   b" becomes "a b". A dropped tab or line
           // break does not reset lastWasSpace, so "a \n b" also gives "a b".
           if (! lastWasSpace) {
             sb.append(c);
             lastWasSpace = true; //only record when it is really adding (not ignoring) one space
           }
         }
          else {
           lastWasSpace = false;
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
     String retval = null;
     try {
       return retval = downloadDebug.writeLog();
     }
     finally {
       debug.logMessage("Exit: getDownloadLogPath()",retval,2);
     }
   }
   public String getDownloadLogContents() {
     debug.logMessage("Enter: getDownloadLogContents()",2);
     String retVal=null;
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
    	  return (controlMode == SERVER_MODE ? "1" : "2");
      }

      finally {
        debug.logMessage("Exit: getControlMode()",(controlMode == SERVER_MODE ? "1" : "2"),2);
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

        if ((controlMode != SERVER_MODE) && (controlMode != LOCAL_MODE)) {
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
            Document xmlDoc = xmlDocBuilder.parse(new InputSource(new StringReader(response)));

          // The first asmt_id element's text replaces asmt. A missing element or empty text throws
          // and is reported as 0044.
          asmt = xmlDoc.getElementsByTagName("asmt_id").item(0).getFirstChild().getNodeValue();

          debug.logMessage("initiateASMT()","Asmt: " + asmt, 6);
          }
          catch (Exception idEx) {
          debug.logMessage("initiateASMT() in " + " proctorMode" + ": Exception occurred while getting assessment id from name " + idEx.getMessage(), 1);
          debug.logMessage("initiateASMT() in " + " proctorMode", "msgUrlStr=" + msgUrlStr.toString().replaceAll("TOKEN=[^&]*", "TOKEN=***") +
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
            Document xmlDoc = xmlDocBuilder.parse(new InputSource(new StringReader(response)));
            // The token is read from the first ads_token element; any parse or lookup failure
            // returns 0015 before a content manager is created.
            adsSessionToken = xmlDoc.getElementsByTagName("ads_token").item(0).getFirstChild().getNodeValue();
          }
          catch (Exception sessionEx) {
            debug.logMessage("initiateASMT(): Exception occured while loading session " + sessionEx.getMessage(), 1);
            debug.logMessage("initiateASMT()", "msgUrlStr=" + msgUrlStr.toString().replaceAll("TOKEN=[^&]*", "TOKEN=***") +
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
          case SERVER_MODE:
            cm = new ServerContentManager(isDownloadMode);
            break;
          case LOCAL_MODE:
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
	 * @param   hash The hash of the item.
	 * </br></br>
	 * @param   keyId The key id.
	 * @return  String data of the Item. Any errors can be obtained from <code>getErrorInfo()</code>.
	 *
	 * @see     #getErrorInfo()
	 *
	 */
	public String getDecryptedItemPkgXml(String pkgId, String hash, String keyId)
	{
	    debug.logMessage("Enter: getDecryptedItemXML()", "fId: " + pkgId + ",hash: " + hash + ",keyId: " + keyId, 2);

	    // Errors left by earlier calls are cleared, so getErrorInfo afterwards reflects only this
	    // call. Any exception from openItem or from the conversion reaches the caller unchanged.
	    resetError();

	    String retVal;
	    try
	    {
	        retVal = cm.openItem(pkgId, hash, keyId);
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

	            debug.logMessage("ErrorInfo: 0043", 1);
	            errorInfo += "0043,";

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

	            debug.logMessage("ErrorInfo: 0043", 1);
	            errorInfo += "0043,";

	            retVal = "";
	        }
	        return retVal;
	    }
	    catch (Exception e)
	    {
	        debug.logMessage("readTextFile() Exception occured for filePath=" + requestPath + " message=" + e.getMessage(), 1);
	        // Log Exception Details to trail
	        debug.logException("readTextFile()", e, 1);
	        errorInfo += "0043,";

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
	        debug.logMessage("ErrorInfo: 0021", 1);
	        errorInfo += "0021,";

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

            errorInfo += "0021,";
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
            errorInfo += "0040,";
            return "ERROR";
        }

        // A null parameter string is treated as empty, so the appended query part is at most "&".
        if (optionalQueryStringParameters == null)
        {
            optionalQueryStringParameters = "";
        }

        String retVal = "ERROR";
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

            debug.logMessage("ErrorInfo: 0041", 1);
            errorInfo += "0041,";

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
     * @param   hash The hash of the item. </br></br>
     * @return  Error info/reason as <code>String</code>, or <code>empty string</code> when not in download mode.
     *
     * @see     #getErrorInfo()
     *
     */
    public String downloadItem(String pkgId, String hash)
    {
        debug.logMessage("Enter: downloadItem()", "fId: " + pkgId + ",hash: " + hash, 2);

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
                cm.openItem(pkgId, hash, null /*keyId*/);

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
	 * Sequence number appended to the keys passed to <code>appendRuntimeXML()</code>.
	 */
	private long seqNo = 0;

	/**
	 * Synchronize lock for asynchronous operations.
	 */
	private Object asyncSyncLock = new Object();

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

				debug.logMessage("ErrorInfo: 0017", 1);
				errorInfo += "0017,";

				debug.logException("updateRuntimeXML():", ex, 1);
			}
			debug.logMessage("Exit: updateRuntimeXML()", 2);

		} // end synchronized
	}

	/**
	 * Handles the BackGround Data transmission.
	 */
	public class BGDataManager implements Runnable
	{
		private LinkedHashMap messages;
		private boolean isAlive;
		private Mutex mutex;
		private Mutex flushCompleteMutex;
		private Object syncLock;
		private long seq;
		private boolean shouldSendAsyncMessages;
		private boolean sendBGHeartbeats;

		BGDataManager()
		{
			isAlive = true;
			// The constructor leaves both mutexes held, so run() waits out each transmitInterval
			// until release() wakes it early, and flush() blocks on flushCompleteMutex until run()
			// finishes a round.
			mutex = new Mutex();
			syncLock = new Object();
			sendBGHeartbeats = false;
			seq = 0;
			shouldSendAsyncMessages = false;
			flushCompleteMutex = new Mutex();
			messages = new LinkedHashMap();
			try
			{
				mutex.acquire();
				flushCompleteMutex.acquire();
			}
			catch (Exception e)
			{}
		}

		public void setRestartNumber(int val)
		{
			debug.logMessage("Enter: BGDataManager::setRestartNumber()",String.valueOf(val),debug.LOG_ALL_FUNCTIONS);
			if (val > 0)
			{
				/** Value cannot exceed MAX_LONG. **/
				double limit = (val * 1000000L) + seq;
				if (limit > Long.MAX_VALUE)
				{
					debug.logMessage("BGDataManager::setRestartNumber()", "Value excedes MAX_LONG. Reset to 0", debug.LOG_WARN);
					seq = 0;
				}
				else
				{
					seq = (val * 1000000L) + seq;
					debug.logMessage("BGDataManager::setRestartNumber()", "Value set to " + seq, debug.LOG_WARN);
				}
			}
			else
			{
				// A zero or negative restart number resets the sequence.
				seq = 0;
			}
			debug.logMessage("Enter: BGDataManager::setRestartNumber()",debug.LOG_ALL_FUNCTIONS);
		}

		public void kill()
		{
			debug.logMessage("Enter: BGDataManager::kill()",debug.LOG_ALL_FUNCTIONS);
			isAlive = false;
			mutex.release();
			debug.logMessage("Exit: BGDataManager::kill()",debug.LOG_ALL_FUNCTIONS);
		}

		void sendMessage(String key, String data)
		{
			debug.logMessage("Enter: BGDataManager::sendMessage()", debug.LOG_ALL_FUNCTIONS);
			// In async mode data is only queued for run(); otherwise it is posted at once, and a
			// failure goes to the caller, which records it.
			if (shouldSendAsyncMessages)
				synchronized (syncLock)
				{
					messages.put(key, data);
				}
			else
			{
				try
				{
					sendTSDMessage(data);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
			debug.logMessage("Exit: BGDataManager::sendMessage()", debug.LOG_ALL_FUNCTIONS);
		}

		//Enabled async msgs
		void enableBGAsyncMessages(boolean val)
		{
			debug.logMessage("Enter: BGDataManager::enableBGAsyncMessages()",String.valueOf(val),debug.LOG_ALL_FUNCTIONS);
			try
			{
				shouldSendAsyncMessages = val;
			}
			finally
			{
				debug.logMessage("Exit: BGDataManager::enableBGAsyncMessages()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		//Enable heartbeats
		void enableBGHearbeats(boolean val)
		{
			debug.logMessage("Enter: BGDataManager::enableBGHearbeats()",String.valueOf(val),debug.LOG_ALL_FUNCTIONS);
			try
			{
				sendBGHeartbeats = val;
			}
			finally
			{
				debug.logMessage("Exit: BGDataManager::enableBGHearbeats()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		void flush()
		{
			debug.logMessage("Enter: BGDataManager::flush()", debug.LOG_ALL_FUNCTIONS);

			//No messages pending. 
			if (messages.size() == 0)
			{
				debug.logMessage("Exit: BGDataManager::flush()", "No messages to send.", debug.LOG_ALL_FUNCTIONS);
				return;
			}

			//Wait until all messages are sent.
			//1. Wait until all messages have been dispatched
			try
			{
				// Takes the permit if a round finished earlier and released it, so the acquire
				// below waits for a round that starts after this call rather than returning at
				// once.
				flushCompleteMutex.attempt(0);
				// Wakes run() early instead of waiting for the full transmitInterval.
				mutex.release();
				flushCompleteMutex.acquire();
			}
			catch (Exception e)
			{}

			//No messages pending. 
			if (messages.size() == 0)
			{
				debug.logMessage("Exit: BGDataManager::flush()", "Buffer flushed once. No messages to send on second check.", debug.LOG_ALL_FUNCTIONS);
				return;
			}

			//2. Trigger one more dispatch round
			try
			{
				// Same pattern as above: clear any stale permit, wake the sender, wait for the
				// round to finish.
				flushCompleteMutex.attempt(0);
				mutex.release();
				flushCompleteMutex.acquire();
			}
			catch (Exception e)
			{}

			debug.logMessage("Exit: BGDataManager::flush()", debug.LOG_ALL_FUNCTIONS);
		}

		private void sendHeartbeat()
		{
			debug.logMessage("Enter: BGDataManager::sendHeartBeat()", debug.LOG_ALL_FUNCTIONS);

			StringBuffer msgUrlStr = new StringBuffer();
			msgUrlStr.append(adsSvcUrl);
			msgUrlStr.append("?METHOD=HeartBeat");

			String postData =
				"<adssvc_request method=\"heartbeat\" lms_token=\"" + token + "\" lsid=\"" + lmsSessionId + "\"/>";
			try
			{

				postData = "requestXML=" + URLEncoder.encode(postData, "UTF-8");
				String response = new String(httpComm.runQuery(msgUrlStr.toString(), postData, "text/xml", null, null, null, false));
				debug.logMessage("sendHeartbeat()", response, debug.LOG_ALL_FUNCTIONS);
				response = response.toLowerCase();
				// Compared after lowercasing, so this match is case-insensitive, but it still
				// depends on exact attribute order and spacing in the response.
				if (!response.startsWith("<adssvc_response method=\"heartbeat\" status=\"ok\""))
				{
					debug.logMessage("ErrorInfo: 0018", debug.LOG_WARN);
					// Error codes are added to both lists as comma-terminated entries, e.g.
					// "0018,0019,".
					errorInfo += "0018,";
					asyncErrorInfo += "0018,";
				}
			}
			catch (Exception e)
			{
				debug.logException("BGDataManager::sendHeartBeat():", e, debug.LOG_WARN);
				debug.logMessage("Error : BGDataManager::sendHeartBeat()", e.getMessage(), debug.LOG_EXT_INTERFACE);
			}
			debug.logMessage("Exit: BGDataManager::sendHeartBeat()", debug.LOG_ALL_FUNCTIONS);
		}

		public void run()
		{
			debug.logMessage("Enter: BGDataManager::run()",debug.LOG_ALL_FUNCTIONS);
			try
			{
				while (true)
				{
					try
					{
						// Acts as an interruptible sleep: returns after transmitInterval seconds,
						// or sooner when flush() or kill() releases the mutex. If transmitInterval
						// is 0 the wait does not block, so the loop runs without pause.
						mutex.attempt(transmitInterval * 1000);
					}
					catch (InterruptedException e)
					{}

					// After kill(), the loop keeps going until the queued messages have been sent,
					// as long as async messages are on; with them off they can't be sent.
					if (!isAlive && (messages.size() == 0 || !shouldSendAsyncMessages))
						return;

					if (!shouldSendAsyncMessages)
					{
						if (sendBGHeartbeats)
							sendHeartbeat();
					}
					else
					{
						//if no msgs then ping server with msg 
						if (messages.size() == 0)
						{
							// Once a fatal HTTP error has been recorded, idle heartbeats stop, but
							// queued data is still attempted.
							if (!fatalHttpErrorEncountered)
								sendHeartbeat();
						}
						else
						{
							//copy contents to efficient management
							// Swaps in a fresh map under syncLock so sendMessage() can keep
							// queuing while the old batch is sent. Only the swap is locked, so
							// cur must not be written to after this point unless it failed.
							LinkedHashMap cur = messages;
							try
							{
								synchronized (syncLock)
								{
									messages = new LinkedHashMap();
								}

								//combine all messages
								Iterator itr = cur.entrySet().iterator();
								String accumData = "";
								while (itr.hasNext())
								{
									// Values are joined in insertion order, one per line. Because
									// keys are unique, a second sendMessage() with the same key
									// replaces the earlier data and keeps its original position.
									accumData += ((Map.Entry) itr.next()).getValue() + "\n";
								}

								sendTSDMessage(accumData);
							}
							catch (Exception e)
							{
								debug.logMessage("Error : BGDataManager::run(): " + e.getMessage(), debug.LOG_WARN);
								debug.logMessage("asyncErrorInfo: 0019", debug.LOG_WARN);
								asyncErrorInfo += "0019,";
								debug.logException("BGDataManager::run():", e, debug.LOG_WARN);
								// The failed batch goes back in front of what was queued since;
								// newer data for the same key replaces it in place.
								synchronized (syncLock)
								{
									cur.putAll(messages);
									messages = cur;
								}
							}
						}
					}

					//Flush complete
					flushCompleteMutex.release();
				}
			}
			finally
			{
				debug.logMessage("Exit: BGDataManager::run()",debug.LOG_ALL_FUNCTIONS);
			}
		}

		public void sendTSDMessage(String innerXML) throws SAXException, IOException
		{
			debug.logMessage("Enter: BGDataManager::sendTSDMessage()", "innerXML: " + innerXML, debug.LOG_ALL_FUNCTIONS);
			try
			{
				/**Seq can creep upto MAX_LONG - 10**/
				seq = seq % (Long.MAX_VALUE - 10);
				StringBuffer msgUrlStr = new StringBuffer();
				msgUrlStr.append(adsSvcUrl);
				msgUrlStr.append("?METHOD=SaveTSD");

				StringBuffer postDataSb = new StringBuffer(512);
				postDataSb.append("<adssvc_request method=\"save_tsd\" lms_token=\"");
				postDataSb.append(token);
				postDataSb.append("\" type=\"");
				postDataSb.append(securityType);
				postDataSb.append("\"");

				//Add ADS session token if available
				if (adsSessionToken != null && adsSessionToken.length() > 0)
				{
					// The ads_token attribute is omitted entirely when the token is null or empty.
					postDataSb.append(" ").append("ads_token=\"").append(adsSessionToken).append("\"");
				}

				postDataSb.append(" >\n");
				postDataSb.append("<tsd lsid=\"");
				postDataSb.append(lmsSessionId);
				postDataSb.append("\" scid=\"");
				postDataSb.append(scid);
				postDataSb.append("\" mseq=\"");
				// Post-increment: the current value is sent, and the next message gets one higher.
				postDataSb.append(seq++);
				postDataSb.append("\"> \n");
				postDataSb.append(innerXML);
				postDataSb.append("</tsd>\n");
				postDataSb.append("</adssvc_request>\n");

				debug.logMessage("SaveTSD-POST-message: " + postDataSb, debug.LOG_ALL_FUNCTIONS);
				// The whole XML request is sent form-encoded as the single requestXML field.
				String postData = "requestXML=" + URLEncoder.encode(postDataSb.toString(), "UTF-8");

				//Connect to the server.
				byte[] baResponse = httpComm.runQuery(msgUrlStr.toString(), postData, "text/xml", null, null, null, false);

				// A missing response means the request failed; HTTPComm has recorded its codes.
				if (baResponse == null)
				{
					throw new IOException("No response to SaveTSD");
				}

				String response = new String(baResponse, "UTF-8");
				debug.logMessage("SaveTSD-response: " + response, debug.LOG_ALL_FUNCTIONS);

				if (response == null || response.trim().length() <= 0)
				{
					throw new IOException("Empty response to SaveTSD");
				}

				//parse response to check its okay.
				Document xmlDoc = xmlDocBuilderBG.parse(new InputSource(new StringReader(response)));
				// Expects a tsd element with a status attribute; if either is absent this throws,
				// and the exception goes to the caller.
				response = getNodeValue(xmlDoc.getElementsByTagName("tsd").item(0).getAttributes().getNamedItem("status"));

				if (!response.equalsIgnoreCase("OK"))
				{
					debug.logMessage("Error posting SaveTSD data. Response was not ok. \n\r" + "SaveTSD-POST-message=" + postDataSb +
							"\n\rSaveTSD-response=" + response, debug.LOG_WARN);
					debug.logMessage("asyncErrorInfo: 0042", debug.LOG_WARN);
					asyncErrorInfo += "0042,";
				}
			}
			finally
			{
				debug.logMessage("Exit: BGDataManager::sendTDMessage()",debug.LOG_ALL_FUNCTIONS);
			}
		}
	}

	/**Low level debug stream. Helps in performance. The data is written
	 * out on a separate thread.
	 */
	public class DebugStream implements Runnable
	{

		boolean isAlive = true;
		LinkedList errData;

		/** Debug levels */
		public static final int LOG_NONE = 0; /** lowest **/
		public static final int LOG_WARN = 1;
		public static final int LOG_EXT_INTERFACE = 2;
		public static final int LOG_ALL_FUNCTIONS = 3;
		public static final int LOG_FUNCTIONS_AND_HTTP_DATA = 4;
		public static final int LOG_ALL = 6; /** Highest **/

		public void logMessage(String msg, int lvl)
		{
			if (errData == null)
			{
				System.err.println("Debug thread not started.");
				return;
			}

			// Only messages at or below the configured debugLevel are kept; LOG_NONE (0) messages
			// are kept at every level.
			if (lvl <= debugLevel){
				msg = new java.util.Date() + " - " + msg;
				synchronized (errData)
				{
					// Entries are added at the front and run() removes them from the back, so the
					// log is written in FIFO order.
					errData.addFirst(msg);
				}
			}
		}

		public void logException(String msg, Exception e, int lvl)
		{
			try
			{
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				PrintWriter pr = new PrintWriter(bout);
				e.printStackTrace(pr);
				pr.flush();
				bout.flush();
				logMessage(msg, new String(bout.toByteArray()), lvl);
			}
			catch (Exception ex)
			{
				logMessage(msg, "Exception occured but unable to collect stack trace.", lvl);
			}
		}

		public void logMessage(String msg, String params, int lvl)
		{
			if (errData == null)
			{
				System.err.println("Debug thread not started.");
				return;
			}

			if (lvl <= debugLevel){
				msg = new java.util.Date() + " - " + msg + "\n" + params;
				synchronized (errData)
				{
					errData.addFirst(msg);
				}
			}
		}

		public void kill()
		{
			isAlive = false;
		}

		public void run()
		{
			String msg;
			BufferedWriter errWriter = null;

			// errData is created only when this thread starts, so logging calls made before that
			// are rejected with a notice on System.err.
			errData = new LinkedList();

			try
			{
				File logFile = File.createTempFile("STG_Comm", ".log");
				errWriter = new BufferedWriter(new FileWriter(logFile));
				System.err.println("Log file: " + logFile.getAbsolutePath());
			}
			catch (Exception e)
			{
				System.err.println("Error creating error log file. Redirecting to System.err");
				try
				{
					errWriter = new BufferedWriter(new OutputStreamWriter(System.err));
				}
				catch (Exception e1)
				{
					System.err.println("Couldnt redirect to System.err. Redirecting to a black hole.");
					e1.printStackTrace();
					errWriter = null;
				}
			}

			while (isAlive)
			{
				msg = null;
				// The emptiness check outside the lock is just a quick test; it is repeated inside
				// the lock before removing.
				while (!errData.isEmpty())
				{
					synchronized (errData)
					{
						if (errData.isEmpty())
							break;
						msg = errData.removeLast().toString();
					}
					try
					{
						if (msg != null)
						{
							// If both writers failed to open, errWriter is null and each write
							// falls into the catch, which echoes the message to System.err.
							errWriter.write(msg + "\r\n\r\n");
							errWriter.flush();
						}
					}
					catch (Exception e)
					{
						System.err.println("Error occured while writing to log.");
						System.err.println("Original message: \n" + msg);
					}
				}

				// No data wait for some time for new data
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{}
			}
		}
	}

	/*Performs download specific logging operations. This is done on a separate thread
	 * to enhance performance.
	 */
	public class DownloadDebugStream implements Runnable
	{

		boolean isAlive = true;
		StringBuffer errData;
		private Mutex mtxWrite = new Mutex();
		String logFileName = null;
		boolean shouldLogMessages = true;

		public DownloadDebugStream()
		{
			debug.logMessage("Enter: DownloadDebugStream::DownloadDebugStream()", debug.LOG_ALL_FUNCTIONS);

			errData = new StringBuffer();

			try
			{
				// Holding the mutex from construction means run() waits until writeLog() or kill()
				// releases it.
				mtxWrite.acquire();
			}
			catch (Exception e)
			{}

			debug.logMessage("Exit: DownloadDebugStream::DownloadDebugStream()", debug.LOG_ALL_FUNCTIONS);
		}

		public void setFileName()
		{
			debug.logMessage("Enter: DownloadDebugStream::setFileName()", debug.LOG_ALL_FUNCTIONS);

			// The name uses a timestamp in seconds, so two calls within the same second produce
			// the same file name.
			logFileName = objectBankPath + File.separator + "DM_Error." + System.currentTimeMillis() / 1000 + ".log";

			debug.logMessage("Exit: DownloadDebugStream::setFileName()", debug.LOG_ALL_FUNCTIONS);
		}

		public void disableLogging()
		{
			debug.logMessage("Enter/Exit: DownloadDebugStream::disableLogging()", debug.LOG_ALL_FUNCTIONS);
			shouldLogMessages = false;
		}

		public void enableLogging()
		{
			debug.logMessage("Enter/Exit: DownloadDebugStream::enableLogging()", debug.LOG_ALL_FUNCTIONS);
			shouldLogMessages = true;
		}

		public void logMessage(String msg)
		{
			if (!shouldLogMessages)
				return;

			debug.logMessage("Enter: DownloadDebugStream::logMessage()", msg, debug.LOG_ALL_FUNCTIONS);

			try
			{
				if (errData == null)
				{
					System.err.println("Download Debug thread not started.");
					return;
				}

				msg = new java.util.Date() + " - " + msg + "\n";
				synchronized (errData)
				{
					errData.append(msg);
				}
			}
			finally
			{
				debug.logMessage("Exit: DownloadDebugStream::logMessage()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		public void logMessage(String msg, String params)
		{
			debug.logMessage("Enter: DownloadDebugStream::logMessage()", msg + " : " + params, debug.LOG_ALL_FUNCTIONS);

			try
			{
				if (!shouldLogMessages)
					return;

				if (errData == null)
				{
					System.err.println("Debug thread not started.");
					return;
				}

				msg = new java.util.Date() + " - " + msg + "\n" + params + "\n";
				synchronized (errData)
				{
					errData.append(msg);
				}
			}
			finally
			{
				debug.logMessage("Exit: DownloadDebugStream::logMessage()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		public String getLogData()
		{
			debug.logMessage("Enter: DownloadDebugStream::getLogData()", debug.LOG_ALL_FUNCTIONS);
			try
			{
				return errData.toString();
			}
			finally
			{
				debug.logMessage("Exit: DownloadDebugStream::getLogData()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		public String writeLog()
		{
			debug.logMessage("Enter: DownloadDebugStream::writeLog()", debug.LOG_ALL_FUNCTIONS);
			try
			{
				// Each release lets run() write out the whole buffer once, replacing any earlier
				// file with that name; the buffer is never cleared.
				mtxWrite.release();
				return logFileName;
			}
			finally
			{
				debug.logMessage("Exit: DownloadDebugStream::writeLog()", debug.LOG_ALL_FUNCTIONS);
			}
		}

		public void kill()
		{
			isAlive = false;
			mtxWrite.release();
		}

		public void run()
		{
			BufferedWriter errWriter = null;

			while (true)
			{
				try
				{
					mtxWrite.acquire();
				}
				catch (Exception e)
				{}

				if (!isAlive)
					return;

				try
				{
					debug.logMessage("DownloadDebugStream: Download log path: " + logFileName, debug.LOG_NONE);
					// logFileName stays null until setFileName() is called, and the resulting
					// exception is logged in the catch below.
					File logFile = new File(logFileName);
					errWriter = new BufferedWriter(new FileWriter(logFile));
					try
					{
						System.err.println("Download Log file: " + logFile.getAbsolutePath());
						errWriter.write(errData.toString());
						errWriter.flush();
					}
					finally
					{
						errWriter.close();
					}
				}
				catch (Exception e)
				{
					System.err.println("Error creating error download log file.");
					debug.logException("DownloadDebugStream: Error creating error download log file", e, debug.LOG_ALL_FUNCTIONS);
				}
			}
		}
	}

    /**
     *  Handles creation and deletion of assets in the client side.
     */
    public class FileManager implements Runnable {
        
        /** Content data that needs to be written to file */
        private byte[] fileData;
        
        /** File extention for the content data */
        private String fileExt;

        /** Flag that will indicate the File Operation to be done */
        private int fileOp;

        /** URL of the file. Used for both creating and deleting */
        private String file;

        /** Flag to indicate create file operation.
         * 
         */ 
        public static final int CREATE_FILE = 1;

        /** Flag to indicate delete a file operation */
        public static final int DELETE_FILE = 2;

        /** Flag to indicate delete all temp files operation */
        public static final int DELETE_TEMP_FILES = 3;

        
        private boolean isAlive = true;
        
        /** A mutex that is used to lock execution of a read */
        private Mutex mtxRead;

        /** This mutex makes sure that a write access is done only after a read complete */  
        private Mutex mtxWrite;
        
        /** Constructor for FileManager. Initializes the Mutexes and acquires both of them */
        FileManager() {
            debug.logMessage("Enter: FileManager::FileManager()",3);
            mtxRead = new Mutex();
            mtxWrite = new Mutex();
            try {
                // Both mutexes start held. Each release then acts as a one-shot signal between the
                // caller and the worker thread.
                mtxRead.acquire();
                mtxWrite.acquire();
            } catch (Exception e) { }

            debug.logMessage("Exit: FileManager::FileManager()",3);
        }
        
        
        /** Manages file create and delete operations.
         * This method is not the actual thread. It is used to access the thread. 
         *
         * @param data
         *      Data that needs to be written in file
         * @param fileExt
         *      The file extension
         * @param delFile
         *      The file that has to be deleted
         * @param op
         *      The file operation to perform.
         * @return file
         *      The URL of the file created or deleted. Null on failure.
    */
        public synchronized String manageFile(byte[] data, String fileExt, String delFile, int op) {
            debug.logMessage("Enter: FileManager::manageFile()","data: "+data+",fileExt: "+fileExt+",delFile: "+delFile+",op: "+op,3);
            try {
                fileData = data;
                this.fileExt = fileExt;
                fileOp = op;
                // For CREATE_FILE, file is passed as null and the worker replaces it with the new
                // URL. For DELETE_FILE, it holds the URL to delete and comes back unchanged on
                // success.
                file = delFile;

                // Tell FileManager there's work to be done
                mtxWrite.release();

                // Wait till the file manager finishes the write/ delete operation
                try {
                    // The constructor already acquired mtxRead, so this blocks until the worker
                    // releases it after the operation. The file field is read only after that, so
                    // it holds the worker's result or null.
                    mtxRead.acquire();
                } catch (InterruptedException ie) { }

                return file;
            } finally {
                debug.logMessage("Exit: FileManager::manageFile()",""+file,3);
            }
        }
        
        public void kill() {
            debug.logMessage("Enter: FileManager::kill()",3);
            // Ask thread to prepare for end
            isAlive = false;
            
            // Rel mutex to allow thread to actually end
            mtxWrite.release();
            debug.logMessage("Exit: FileManager::kill()",3);
        }

        
        /** Manages file operations. 
         * Always running background thread that takes data from the master threads, 
         * writes the data to disk, creates the file name assigns it back.
         */
        public void run() {
           debug.logMessage("Enter: FileManager::run()",3);
            try {
                while (true) {
                    try {
                        // The worker blocks here until manageFile or kill releases mtxWrite.
                        // Because the constructor already acquired it, no operation runs before
                        // the first request.
                        mtxWrite.acquire();
                    } catch (InterruptedException e) { }

                    // See if thread is meant to be alive
                    if(!isAlive)
                        return;

                    // Determine type of operation required
                    try {
                        switch (fileOp) {
                            case CREATE_FILE:
                                debug.logMessage("FileManager::run(): CREATE_FILE",6);

                                // The "~ADS~asset~" prefix must match the filter used by
                                // DELETE_TEMP_FILES, or bulk cleanup will not find these files.
                                File tmpFile = File.createTempFile("~ADS~asset~", fileExt);
                                FileOutputStream out = new FileOutputStream(tmpFile);
                                try {
                                    out.write(fileData);
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                                file = tmpFile.toURL().toString();
                                file = file.replaceFirst("file:/", "file:///");
                                // Files are also scheduled for removal at JVM exit, in case
                                // closeItem never deletes them.
                                tmpFile.deleteOnExit();

                                break;
                            case DELETE_FILE:
                                debug.logMessage("FileManager::run(): DELETE_FILE",6);
                                // The URL is turned back into a local path. A malformed URL
                                // throws, and the outer catch then sets file to null.
                                new File((new URL(file)).getFile()).delete();
                                break;
                            case DELETE_TEMP_FILES:
                                debug.logMessage("FileManager::run(): DELETE_TEMP_FILES",6);
                                try {
                                    String tempdir = System.getProperty("java.io.tmpdir");
                                    if (!tempdir.endsWith(File.separator)) {
                                        tempdir += File.separator;
                                    }
                                    File tempFileDir = new File(tempdir);

                                    File assetList[] = tempFileDir.listFiles(new FilenameFilter() {
                                        public boolean accept(File dir, String fName) {
                                            if (fName.startsWith("~ADS~asset~")) {
                                                return true;
                                            } else {
                                                return false;
                                            }
                                        };
                                    });
                                    
                                    // listFiles returns null when the directory cannot be read, so
                                    // the operation ends with nothing deleted.
                                    if(assetList==null)
                                        break;
                                    
                                    for (int i = 0; i < assetList.length; i++) {
                                        try {
                                            assetList[i].delete();
                                            debug.logMessage("FileManager::run(): Deleting asset file:"+assetList[i].getAbsolutePath(),6);
                                        } catch (Exception e) {
                                            debug.logException("FileManager::run(): Attempt to delete asset file failed. File:"+assetList[i].getAbsolutePath(), e, 1);
                                        }
                                    }
                                } catch (Exception e) {
                                    debug.logException(
                                        "FileManager::run(): Unable to delete temp files.",
                                        e,
                                        1);
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        debug.logMessage(
                            "FileManager::run(): Exception occured while completing file op: "
                                + ex.getMessage(),
                            6);
                        file = null;
                        debug.logException("FileManager::run():", ex, 1);
                    }

                    // Tell Master Thread work of file creation/ deletion is finished.
                    mtxRead.release();
                }
            } finally {
              debug.logMessage("Exit: FileManager::run()",3);

            }
        }
    }
    
    /** Abstract class for a Content Manager.
     * Subclasses define how the internal content is fetched; the implementations are hidden
     * from the main Communicator class.
     */
    public abstract class ContentManager {
        
        /** The name of the assessment that is actually under processing */
        protected String asmt;
        
        /** The assessment manifest XML */
        protected String manifestXMLString;
        
        /** The hash for decrypting the assessment */
        protected String manifestHash;

        /** The Key ID for decrypting the assessment */
        protected String manifestKey;
        
        /** Stores all the item File IDs that are opened and under processing */
        protected Vector openItems;
        
        /*
         * History of asset tables. This stores the values of assets of all items
         * not closed yet
         * Structure {Asset ID, File Path}
         */
        protected Hashtable globalAssetTable;
        
        /** Contains the list of items using the asset of a particular Asset ID.
         * Structure: { Asset ID, Item FIle ID List } 
         */
        protected Hashtable globalAssetItemMap;

        /** Flag that indicates if the Communicator opened in Download Mode */ 
        public boolean isDownloadMode;

        /**
         * The asset tables are shared across all items opened through this manager, so assets are
         * reused and reference counted per item.
         */
        public ContentManager(boolean _isDownloadMode) { 
            globalAssetTable = new Hashtable();
            globalAssetItemMap = new Hashtable();
            openItems = new Vector();
            isDownloadMode = _isDownloadMode;
        }
        
        /** Opens an assessment package.
          *
          * @param asmt
          *     The assessment to be opened.
          * @return
          *     True on success, False otherwise.
          */
        public boolean openAssesment(String asmt) {
            debug.logMessage("Enter: ContentManager::openAssessment()","asmt: "+asmt,3);
            boolean retVal = false;
            try {
                // Get the encryption info
                if (isDataEncrypted && !getEncryptionInfo(asmt)) {
                    return retVal = false;
                }
    
                // Get the manifest.xml
                retVal = getManifestXML(asmt);
    
                // Set the current active asessment package name
                this.asmt = asmt;
                return retVal;
            } finally {
                debug.logMessage("Exit: ContentManager::openAssessment()","retVal: "+retVal,3);
            }
    
        }
        
        /** Returns the manifest XML of an opened Assessment Package 
         *
         * @return
         *      The manifest XML
         */
        public String returnManifestXML() {
            return manifestXMLString;
        }
    
        /** Returns an XML of an Item.
          * Before returning the XML, it 
          * 1. Processes the assets of the item.
          * 2. Manages Image Files and passes the updated XML
          *
          * @param fId
          *     The File ID of the item.
          * @param hash
          *     The encryption hash of the Item
          * @param keyId
          *     The encryption key ID of the item
          * @return
          *     The XML of the specified Item. Returns null if Open Content Failed.
          *     Returns error message indicating the error with the issue of the item.
          */
        public String openItem(String fId, String hash, String keyId) {
            debug.logMessage("Enter: ContentManager::openItem()","fID: "+fId+",hash: "+hash+",keyId: "+keyId,3);
    
            String itemXml = "";
        
            try {
                // Get the items XML
                itemXml = getItemXML(fId, hash, keyId);
                // A null from getItemXML means the content could not be opened. The item is then
                // not added to openItems.
                if(itemXml == null) { 
                    return null;
                }
    
                // If item has assets, process them
                if (itemXml.indexOf("<assets>") != -1) {
                    debug.logMessage("ContentManager::openItem()","<assets> tag found. Will process",6);
                    Hashtable assets = processAssets(itemXml, fId);
                    itemXml = updateItem(itemXml, assets);
                }
    
                // Maintain list of all the opened items. This will be required
                // when user opens multiple items at the same time without closing
                openItems.add(fId);
    
                return itemXml;
            }finally {
                if(!isDownloadMode)
                    debug.logMessage("Exit: ContentManager::openItem()",itemXml,3);
                else
                    debug.logMessage("Exit: ContentManager::openItem()",3);
            }
    
        }
    
    
        
        /** Parses and extracts images (assets) from the assessment XML
         * and writes them to files.
         *
         * @param assetXml
         *      The assessment XML
         * @return
         *      Hashtable of all the assets in the item. Null on failure
         */
        private synchronized Hashtable processAssets(String assetXml, String fID) {
            debug.logMessage("Enter: ContentManager::processAssets()","assetXml: <hidden>, fID: "+fID,3);
    
            Hashtable retVal = null;
            try {
                Hashtable assetTable = new Hashtable();
        
                try {
    
        
                    // Extracting the assets
                    Document doc = xmlDocBuilder.parse(new InputSource(new StringReader(assetXml)));
        
                    NodeList assets = doc.getElementsByTagName("assets");
                    // Only the first assets element is used. A missing one throws, and
                    // processAssets then returns null.
                    NodeList images = assets.item(0).getChildNodes();
                    for (int i = 0; i < images.getLength(); i++) {
                        Node imageNode = images.item(i);
                        if (!imageNode.getNodeName().equalsIgnoreCase("image")) {
                            continue;
                        }
        
                        // Getting Asset ID
                        String idref = getNodeValue(imageNode.getAttributes().getNamedItem("id"));
                        String imageFile = null;
        
                        // See if image already exists in an Open file.
                        // If there, just get their path. Else, create the file
                        if (!globalAssetTable.containsKey(idref)) {
    
        
                            // ContentType & Data of the Image
                            String b64data =
                                imageNode.getChildNodes().item(0).getNodeValue();
        
                            // Getting Image File Extension
                            String mimeType = getNodeValue(imageNode.getAttributes().getNamedItem("type"));
                            // The extension is taken from the MIME subtype, so "image/png" gives
                            // ".png".
                            mimeType = "."+mimeType.substring(mimeType.indexOf("/") + 1);
                                                
                            // Image to a temp file.
                            byte[] imageData = Base64.decode(b64data);
                            imageFile = fileManager.manageFile(imageData, mimeType, null, FileManager.CREATE_FILE);
                            
                        } else {
                            imageFile = (String) globalAssetTable.get(idref);
                        }
    
                        // Add to this item's assets list
                        if(isMacOSX) {
                            debug.logMessage("ContentManager::processAsset()","Detected MacOS",6);
    
                            String sImageFile = imageFile;
                            // On Mac OS X the scheme is stripped and the path is prefixed with
                            // "~STG~local". Only this item's table gets the altered path.
                            // globalAssetTable keeps the original URL, which DELETE_FILE needs.
                            sImageFile = sImageFile.replaceAll("file://","");
    
                            if(!sImageFile.startsWith(File.separator)) {
                                sImageFile = File.separator+sImageFile;
                            }
                            sImageFile = "~STG~local"+sImageFile;
    
                            debug.logMessage("ContentManager::processAsset()","MacOSX system. Filepath: "+sImageFile,6);
                            assetTable.put(idref, sImageFile);
                            
                        } else {
                            debug.logMessage("ContentManager::processAsset()","Non MacOSX system. Filepath: "+imageFile,6);
                            assetTable.put(idref, imageFile);
                        }
                        
                        // The global entry is created only on the first sighting of the asset.
                        // Later items are only added to its user list.
                        if(!globalAssetTable.containsKey(idref)) { 
                            globalAssetTable.put(idref, imageFile);
                            globalAssetItemMap.put(idref, new Vector());
                        }
                        // Each item is listed at most once per asset. This keeps the count used by
                        // closeItem accurate.
                        if(!((Vector) globalAssetItemMap.get(idref)).contains(fID)) {
                            ((Vector) globalAssetItemMap.get(idref)).add(fID);
                        }
                    }
                } catch (Exception e) {
                    debug.logException("processAssets():", e, 1);
                    debug.logMessage("ContentManager::processAssets(): Exception occured: "+e.getMessage(),1);
                    // One bad image fails the whole item. Files created earlier in this call stay
                    // in the global tables.
                    retVal = assetTable = null;
                    return assetTable;
                }
    
                retVal = assetTable;
                return retVal;
            } finally {
                debug.logMessage("Exit: ContentManager::processAssets()",retVal+"",3);
            }
    
        }
    
        /** Removes the assets from the item XML, then
          * updates it by including the links to the image files.
          *
          * @param assetXml
          *     The Assessment Item XML
          * @param assets
          *     Assets tables consisting of the images.
          *
          * @return
          *     The String value of XML. Error message on failure
          */
        private String updateItem(String assetXml, Hashtable assets) {
            debug.logMessage("Enter: ContentManager::updateItem()","assetXml: <hidden> ,assets: "+assets,3);
    
            String retVal = "ERROR: Unknown";
            try {
                // Removing the <assets> ... </assets> tags for processing
                assetXml =
                    assetXml.substring(0, assetXml.lastIndexOf("<assets>"))
                        + assetXml.substring(assetXml.lastIndexOf("</assets>") + 9);
    
                // update the values of image_widget with their respective values 
                Document doc = xmlDocBuilder.parse(new InputSource(new StringReader(assetXml)));
                Enumeration keys = assets.keys();
                while (keys.hasMoreElements()) {
    
                    // Getting Key
                    String refId = keys.nextElement().toString();
    
                    // Updating references of images with their path
                    NodeList images = doc.getElementsByTagName("image_widget");
                    // Every image_widget is scanned once per asset key. Matching widgets get a src
                    // attribute with that asset's file path.
                    for (int i = 0; i < images.getLength(); i++) {
    
                        Node imageRefNode = images.item(i).getAttributes().getNamedItem("image_ref");
                        // Widgets without image_ref are skipped.
                        if (imageRefNode == null) {
                            continue;
                        }
    
                        if (imageRefNode.getNodeValue().equals(refId)) {
                            Attr srcAttrib = doc.createAttribute("src");
                            srcAttrib.setNodeValue((String) assets.get(refId));
                            images.item(i).getAttributes().setNamedItem(srcAttrib);
                        }
    
                    }
                }
                assetXml = xmlTransformer.runQuery(doc);
                retVal = assetXml;
                return assetXml;
            } catch (Exception e) {
                debug.logException("ContentManager::updateItem():", e, 1);
                retVal = "ERROR: Error occured while processing item";
                return retVal;
            } finally {
                debug.logMessage("Exit: ContentManager::updateItem()",retVal, 3);          
            } 
    
        }
    
        /**
         * Closes the content for an item.
         *
         * This method 
         * 1. Removes the item from its assets file list
         * 2. Deletes assets that are not being used.
         * 3. Removes the item from the open items list
         *
         * @param fId
         *     The File ID of the item.
          */
        public void closeItem(String fId) {
            debug.logMessage("Enter: ContentManager::closeItem()","fID: "+fId,3);
    
            try {
                Enumeration assetMapKeys = globalAssetItemMap.keys();
                while (assetMapKeys.hasMoreElements()) {
                    Object key = assetMapKeys.nextElement();
                    Vector map =(Vector) globalAssetItemMap.get(key);
                    // A file is deleted only when its last user item closes. An asset still used
                    // by another open item stays on disk.
                    if(map.contains(fId)) {
                        map.remove(fId);
                        if(map.isEmpty()) {
                            // The delete is requested before the map entries are removed, so the
                            // path is still available to look up.
                            fileManager.manageFile(null,null,(String) globalAssetTable.get(key), FileManager.DELETE_FILE);
                            globalAssetItemMap.remove(key);
                            globalAssetTable.remove(key);
                        }
                    }
                }
        
                // remove item from open items list
                openItems.remove(fId);
                
            }finally {
                debug.logMessage("Exit: ContentManager::closeItem()",3);
            }
            
        }
        
        /** Returns an iterator with the items that are open currently */
        public ListIterator listOpenItems() {
            return openItems.listIterator();
        }
        
        /** Closes an Assessment
         * This method closes all open items of the assessment and then sets the asmt name to null.
         */
        public synchronized void closeAssesment() {
            debug.logMessage("Enter: ContentManager::closeAssessment()",3);
    
            // Nothing happens if no assessment is open, so repeated calls are harmless.
            if (asmt == null) {
                return;
            }
    
            // Each closeItem call removes one occurrence of the first element, so this loop ends
            // even when fIds are duplicated.
            while (openItems.size() > 0) {
                closeItem(openItems.firstElement().toString());
            }
    
            // Making current assessment name to null
            asmt = null;
    
    
            debug.logMessage("Exit: ContentManager::closeAssessment()",3);
        }
        
        
        abstract boolean getManifestXML(String asmt);

        abstract boolean getEncryptionInfo(String asmt);

        abstract String getItemXML(String fId, String hash, String keyId);
        
    }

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
    	debug.logMessage("Enter: FileComm::runQuery()", "fileName: " + fileName + ",key: " +
    	(key == null ? "null" : "***") + ",hash: " + hash, 3);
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
    	  debug.logMessage("Exit: FileComm::runQuery()", "" + reply, 3);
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

          try
          {
            if (fileName.equals(""))
            {
              continue;
            }

        	  debug.logMessage("FileComm::run() fileName=" + fileName, 4);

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
            		  downloadDebug.logMessage("Existing file failed hash check. Will download a new version. File: " + fileName);
            	  else 
            	  {
	            		  debug.logMessage("FileComm::run()", "File hash check failed.", 1);
	                	  debug.logMessage("ErrorInfo: 0030", 1);
	                	  errorInfo += "0030,";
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

            	  debug.logMessage("FileComm::run() response=" + reply, 4);
              }
          }
          catch (Exception e)
          {
        	  reply = null;
        	  // In download mode a missing or unreadable file is the normal trigger for a
        	  // download, so it is logged quietly at level 4 instead of as an error.
        	  if (!isDownloadMode)
        	  {
	        	  debug.logMessage("FileComm::run() Exception occured for file=" +
	            	fileName + " message=" + e.getMessage(), 1);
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
    	debug.logMessage("Enter: XMLTransformer::runQuery()", "xmlDocument: " + xmlDocument, 3);
      try
      {
        // Must be set before mtxWrite is released. A null document makes run() skip the request
        // and answer null.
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
   	  debug.logMessage("Exit: XMLTransformer::runQuery()", "" + reply, 3);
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

          try
          {
            if (xmlNode == null)
            {
              reply = null;
              continue;
            }

        	  debug.logMessage("XMLTransformer::run() xmlNode=" + xmlNode, 4);

        	  ByteArrayOutputStream out = new ByteArrayOutputStream();
              // A new Transformer is built for each request, so no transformer state carries over
              // between documents.
              TransformerFactory    tf = TransformerFactory.newInstance();
              Transformer           t  = tf.newTransformer();

              t.setOutputProperty(OutputKeys.METHOD, "xml");
              t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
              t.transform(new DOMSource(xmlNode), new StreamResult(out));
              // Decoded as UTF-8 to match the ENCODING property set above.
              reply = new String( out.toByteArray(), "UTF-8" );
              debug.logMessage("XMLTransformer::run() response=" + reply, 4);
          }
          catch (Exception e)
          {
        	  reply = null;
        	  debug.logMessage("XMLTransformer::run() Exception occured" + e.getMessage(), 4);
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



	String getItemXML(String fId, String hash, String keyId) {
		return getItemXML(fId,hash,keyId,null);
	}
	
	
	/**
	 * In download mode the item is saved to fileName and null is returned. Otherwise the item is
	 * fetched, decrypted with the key-ring entry for keyId, verified against hash and returned as a
	 * UTF-8 string.
	 */
	String getItemXML(String fId, String hash, String keyId, String fileName)
    {
      String    retVal   = null;
      byte[]    response = null;

      debug.logMessage("Enter: ServerContentManager::getItemXML()", "fID: " + fId +
    		  ",hash: " + hash + ",keyID: " + keyId, 3);
      try
      {
    	  StringBuffer msgUrlStr = new StringBuffer(256);
          constructUrlMethodIdTokenType("GetItemPackage", msgUrlStr);
          msgUrlStr.append("&ITEM_ID=").append(fId);

          String itemKey  = null;

          // Encrypted items are requested as binary/octet-stream and plain ones as text/xml. The
          // request is the same in both modes.
          if(isDownloadMode)
      	{
      		debug.logMessage("ServerContentManager::getItemXML() - In download mode, will not return data",6);
      		if(!isDataEncrypted)
      			httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", null,hash,fileName,isDownloadMode);
      		else
      			httpComm.runQuery(msgUrlStr.toString(), "", "binary/octet-stream", null,hash,fileName,isDownloadMode);
      		
      		// Non-null placeholder, so the download path is not counted as error 0020. It is never
      		// decoded because retVal is built only outside download mode.
      		response = new byte[1];
      	}
      	else
      	{
	          // When keyId is not in the key ring, itemKey stays null and the response is not
	          // decrypted.
	          if (keyRing.containsKey(keyId))
	          {
	            itemKey = keyRing.get(keyId).toString();
	          }
	
	          if (!isDataEncrypted)
	          {
	            response = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", itemKey, hash,null,isDownloadMode);
	          }
	          else
	          {
	            response = httpComm.runQuery(msgUrlStr.toString(), "", "binary/octet-stream", itemKey, hash,null,isDownloadMode);
	          }
	
	          // A null response is recorded as 0020. The UTF-8 decode below then throws, which
	          // leads to error 0021 as well.
	          if(response == null)
	          {
	        	  debug.logMessage("ServerContentManager::getItemXML() - Unable to retrieve/decrypt item", 1);
	              debug.logMessage("ErrorInfo: 0020", 1);
	              errorInfo += "0020,";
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
    	  downloadDebug.logMessage("Unable to download item from server: " + fileName);
    	  debug.logMessage("ServerContentManager::getItemXML() Exception " + e, 1);
    	  debug.logMessage("ErrorInfo: 0021", 1);
    	  errorInfo += "0021,";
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
    	debug.logMessage("Enter: ServerContentManager::getManifestXML()", "asmt: " + asmt, 3);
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
          errorInfo += "0022,";
          retVal = false;
          manifestXMLString = null;
          downloadDebug.logMessage("Unable to download manifest from server: " + fileName);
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
    	  debug.logMessage("Exit: ServerContentManager::getManifestXML()","retval: " + manifestXMLString, 2);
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

      debug.logMessage("Enter: ServerContentManager::getEncryptionInfo()", "asmt: " + asmt, 3);
      try
      {
        msgUrlStr = new StringBuffer(256);
        constructUrlMethodIdTokenType("GetAsmtManifestKeyAndHash", msgUrlStr);
        msgUrlStr.append("&ASMT=").append(asmt);

        retBuf    = httpComm.runQuery(msgUrlStr.toString(), "", "text/xml", null, null,null,isDownloadMode);

        try
        {
          String response = new String(retBuf);
          xmlDoc    = xmlDocBuilder.parse(new InputSource(new StringReader(response)));
          // Only the first asmt_encr_key and asmt_hash elements are used. A missing response or
          // element, or one with no text child, throws and becomes error 0023.
          manifestKey = xmlDoc.getElementsByTagName("asmt_encr_key").item(0).getFirstChild().getNodeValue();
          manifestHash = xmlDoc.getElementsByTagName("asmt_hash").item(0).getFirstChild().getNodeValue();
        }
        catch (Exception e)
        {
        	debug.logMessage("getEncryptionInfo(): Exception occured while loading manifest key&hash " +
        		e.getMessage(), 1);
        	debug.logException("getEncryptionInfo():", e, 1);
        	debug.logMessage("ErrorInfo: 0023", 1);
        	errorInfo += "0023,";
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

          debug.logMessage("Key ring data length: " + decryptedKeyringStr.length(), 6);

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
            debug.logMessage("Enc key: " + keyId, 6);
            keyRing.put(keyId, keyVal);
          }
          while (true);
        }
        catch (Exception e)
        {
          debug.logMessage("getEncryptionInfo(): Error loading keyring. " + e.getMessage(), 1);
          debug.logMessage("ErrorInfo: 0024", 1);
          errorInfo += "0024,";
          debug.logException("getEncryptionInfo():", e, 1);
          return false;
        }

        retVal = true;
      }
      finally
      {
          debug.logMessage("Exit: ServerContentManager::getEncryptionInfo()", "retval: " + retVal, 3);
      }
      return retVal;
    }

  }	// End of class ServerContentManager

  /************************************/
  /** Class to manage content in the local object bank **/
  /************************************/

  public class LocalContentManager extends ServerContentManager
  {

    /**
     * Keys still come from the server (the inherited getEncryptionInfo). The manifest and the
     * items are files in the object bank: downloaded there in download mode, read from there
     * otherwise.
     */
    public LocalContentManager(boolean isDownloadMode)
    {
      super(isDownloadMode);
    }


    /**
     * The object bank file of the assessment or item with this id: <objectBankPath>/<id>.xml
     */
    private String objectBankFile(String id)
    {
      return objectBankPath + File.separator + id + ".xml";
    }


    /**
     * In download mode a manifest file that passes its hash check is used as it is; one that
     * fails it, is missing or has no hash to check is downloaded again. The manifest is returned
     * decrypted in both modes.
     */
    boolean getManifestXML(String asmt)
    {
      boolean retVal = false;
      debug.logMessage("Enter: LocalContentManager::getManifestXML()", "asmt: " + asmt, 3);
      try
      {
        String fileName = objectBankFile(asmt);
        byte[] retBuf   = null;

        if (!isDownloadMode || manifestHash != null)
          retBuf = fileComm.runQuery(fileName, manifestKey, manifestHash, isDownloadMode);

        if (retBuf == null && isDownloadMode)
          return retVal = getManifestXML(asmt, fileName);

        if (retBuf == null)
        {
          debug.logMessage("LocalContentManager::getManifestXML(): Error while loading manifest from the object bank. ", 1);
          debug.logMessage("ErrorInfo: 0022", 1);
          errorInfo += "0022,";
          manifestXMLString = null;
          return retVal = false;
        }
        manifestXMLString = new String(retBuf);
        return retVal = true;
      }
      finally
      {
        debug.logMessage("Exit: LocalContentManager::getManifestXML()", "retval: " + retVal, 3);
      }
    }


    /**
     * In download mode the item is downloaded into the object bank unless the file already there
     * passes its hash check, and null is returned. Otherwise the item is read from the object
     * bank, checked against hash, decrypted with the key-ring entry for keyId and returned.
     */
    String getItemXML(String fId, String hash, String keyId)
    {
      String retVal = null;
      debug.logMessage("Enter: LocalContentManager::getItemXML()", "fID: " + fId +
          ",hash: " + hash + ",keyID: " + keyId, 3);
      try
      {
        String fileName = objectBankFile(fId);

        if (isDownloadMode)
        {
          if (hash == null || fileComm.runQuery(fileName, null, hash, true) == null)
            getItemXML(fId, hash, keyId, fileName);
          else
            downloadDebug.logMessage("Item already in the object bank. File: " + fileName);
          return retVal;
        }

        String itemKey = null;
        if (isDataEncrypted && keyRing.containsKey(keyId))
        {
          itemKey = keyRing.get(keyId).toString();
        }

        byte[] response = fileComm.runQuery(fileName, itemKey, hash, false);
        if (response == null)
        {
          debug.logMessage("LocalContentManager::getItemXML() - Unable to read/decrypt item", 1);
          debug.logMessage("ErrorInfo: 0020", 1);
          errorInfo += "0020,";
          return retVal;
        }

        try
        {
          retVal = new String(response, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          debug.logMessage("LocalContentManager::getItemXML()", "Invalid UTF-8 characters found in item.", 1);
          retVal = new String(response);
        }
        return retVal;
      }
      finally
      {
        debug.logMessage("Exit: LocalContentManager::getItemXML()", retVal, 3);
      }
    }

  }	// End of class LocalContentManager

	/**
	* An alternative 'connection' to the server - one based upon HTTP.
	* It parses the given URL, and sends a HTTP GET request (or a POST
	* request when post data is given) for the resource in question
	*/
	public class HTTPComm implements Runnable {

		private String queryString = "";
		private String expectedContentType;
		private String key;
		private String hash;
		private String postData;
		private byte [] reply;
		private boolean isAlive = true;
		private Mutex mtxRead = new Mutex();
		private Mutex mtxWrite = new Mutex();
		private String saveToFile;
		private boolean isDownloadMode;

		/***************************************************************************/
		/*                                Methods                                  */
		/***************************************************************************/

		/**
		* Constructor
		*/
		public HTTPComm(){
			debug.logMessage("Enter: HTTPComm::HTTPComm()", 2);

			// Both mutexes start held, so the worker blocks on mtxWrite until runQuery hands over
			// a request, and runQuery blocks on mtxRead until the worker finishes it.
			try{
				mtxRead.acquire();
				mtxWrite.acquire();
			}
			catch (Exception acquire_ex) {
			}

			debug.logMessage("Exit: HTTPComm::HTTPComm()", 2);
		}

		/**
		* Sends HTTP request
		* <p>&nbsp;</p>
		* <em>
		* 01. Hand the request over to the worker thread.<br>
		* 02. Wait for the worker thread to finish.<br>
		* </em>
		* <p>&nbsp;</p>
		* @param url URL
		* @return http response
		*/
		public synchronized byte [] runQuery(String url, String postData, String expectedContentType, String key, String hash, String saveToFile, boolean isDownloadMode){
			debug.logMessage("Enter: HTTPComm::runQuery()", "url: "+url+", expectedContentType: "+expectedContentType + "\nhash: "+hash, 3);

			try
			{
				queryString = url;
				// This resets reply so a reply from an earlier request is never returned for this
				// one.
				reply = new byte[0];
				this.key = key;
				this.hash = hash;
				this.postData = postData;
				this.expectedContentType = expectedContentType;
				this.saveToFile = saveToFile;
				this.isDownloadMode = isDownloadMode;
				// Releasing mtxWrite wakes the worker thread; the request fields above must all be
				// set first, because the worker reads them as soon as it runs.
				mtxWrite.release();

				try
				{
					// This waits here until run() releases mtxRead in its finally block, so the
					// caller gets a reply even when the request failed.
					mtxRead.acquire();
				}
				catch (InterruptedException read_ex){
				}

				// On failure this is null rather than the empty array set above, because run()
				// clears reply on most error paths.
				return reply;
			}
			finally
			{
				debug.logMessage("Exit: HTTPComm::runQuery()", ""+reply, 3);
			}
		}

		/**
		* Stop this thread.
		*/
		public void kill(){
			debug.logMessage("Enter: HTTPComm::kill()", 3);

			// isAlive must be cleared before the release, so the worker sees it when it wakes and
			// returns instead of running another request.
			isAlive = false;
			mtxWrite.release();

			debug.logMessage("Exit: HTTPComm::kill()", 3);
		}

		/**
		* Run thread.
		* <p>&nbsp;</p>
		* <em>
		* 01. Enter mutex write area.<br>
		* 02. Set URL connection parameters.<br>
		* 03. Read reply.<br>
		* 04. Exit mutex read area.<br>
		* </em>
		* <p>&nbsp;</p>
		*/
		public void run() {
			debug.logMessage("Enter: HTTPComm::run()", 3);

			try
			{
				while (true){
					try {
						mtxWrite.acquire();
					} catch (InterruptedException write_ex) {
					}

					// Only kill() sets isAlive to false, so this is the only normal way out of the
					// loop.
					if (!isAlive) return;

					try
					{
						// An empty URL goes back to waiting without sending a request; the caller gets
						// the empty reply that runQuery set.
						if (queryString.equals("")) continue;

						int retryCount =0;
						boolean errorOccured = false;
						String tempErrorInfo = "";

						do
						{
							errorOccured = false;

							try{
								debug.logMessage("HTTPComm::run()", "queryString="+queryString + "\nPost data: "+postData, 4);
								URL url = new URL(queryString);

								HttpURLConnection conn = null;
								// An https URL yields an HttpsURLConnection; the cast keeps the
								// TLS connection type explicit.
								if(queryString.toLowerCase().startsWith("https://"))
								{
									conn = (HttpsURLConnection)url.openConnection();
								}
								else
								{
									conn = (HttpURLConnection)url.openConnection();
								}

								conn.setUseCaches(false);
								conn.setDoInput(true);

								// Post data that is only whitespace counts as none, so the request
								// is sent as a GET.
								if(postData != null && !postData.trim().equals(""))
								{
									conn.setDoOutput(true);
									// The body is sent form-encoded, so postData must already be
									// URL-encoded name=value pairs.
									conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" ); 

									OutputStream postOutput = conn.getOutputStream();
									// getBytes uses the platform default charset.
									postOutput.write(postData.getBytes());
									postOutput.flush();
									postOutput.close();
								}

								debug.logMessage("HTTPComm::run()", "Connecting to remote URL", 6);
								conn.connect();

								// Any status other than 200, including redirects or 204, counts as
								// a failure and is retried.
								if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
								{
									debug.logMessage("HTTPComm::run()", "Bad HTTP responseCode=" + conn.getResponseCode() + " responseMessage=" + conn.getResponseMessage(), 1);
									downloadDebug.logMessage("Bad HTTP status code: " + conn.getResponseCode() + " message=" + conn.getResponseMessage() + ". File: " + saveToFile);

									reply = null;
									
									// Each code is added with a trailing comma, so the string
									// lists every failure over all attempts.
									debug.logMessage("tempErrorInfo: 0027", 1);
									tempErrorInfo = tempErrorInfo + "0027,";
									errorOccured = true;
								}
								else
								{
									//If encryption is enabled, then, at this stage we will be getting a binary input stream.
									//This has to be fudged for the content type check to hold true
									if(key != null)
										expectedContentType = "binary/octet-stream";

									String contentType = conn.getContentType();
									debug.logMessage("HTTPComm::run()", "HTTP contentType="+contentType + "\nexpecting="+expectedContentType, 4);

									// Check whether the HTTP content type contains the expected content type
									if (expectedContentType==null || contentType.indexOf(expectedContentType) != -1)
									{
										// Fetch the HTTP reply content
		
										InputStream in = conn.getInputStream();
		
										ByteArrayOutputStream bout = new ByteArrayOutputStream();
										byte [] tmpBuffer = new byte [1024];
		
										int read = -1;
										// A read of 0 also ends the loop, as does end of stream.
										while ((read = in.read(tmpBuffer, 0, 1024)) > 0)
											bout.write(tmpBuffer, 0, read);
		
										in.close();
										conn.disconnect();
		
										byte[] data = bout.toByteArray();

										// Additional step is required for hash checking
										// since it is inefficient to read the complete file
										// twice (once to perform the hash check and then again
										// to save to file)
										//
										// So perform the operations on a byte array before
										// it is saved to file for the first time
										//
										if(hash!=null)
										{
											// The hash is checked on the bytes in memory, so bad
											// data is never written to the object bank.
											if(!Crypto.checkHash(hash, data))
											{
												debug.logMessage("HTTPComm::run()", "Downloaded data hash check failed.", 1);
												debug.logMessage("tempErrorInfo: 0030", 1);
												tempErrorInfo = tempErrorInfo + "0030,";
												errorOccured = true;
												reply = null;

												downloadDebug.logMessage("Response data hash check failed.. File: " + saveToFile);
											}
										}

										if(saveToFile != null && !errorOccured)
										{
											debug.logMessage("HTTPComm::run()", "Attempt to save to file: "+saveToFile, 6);

											// The file write is tried up to three times. The loop
											// ends early only when reading the file back matches
											// the hash. Without a hash, every pass writes the file
											// again. Only the last pass decides errorOccured.
											for (int fRetryCount = 0; fRetryCount < 3; fRetryCount++)
											{
												errorOccured = false;
												try
												{
													FileOutputStream fout = new FileOutputStream(new File(saveToFile));
													try
													{
														fout.write(data);
														fout.flush();
													}
													finally
													{
														fout.close();
													}
												}
												catch(Exception e)
												{
													debug.logException("HTTPComm::run():", e, 1);
													errorOccured = true;

													debug.logMessage("tempErrorInfo: 0029", 1);
													tempErrorInfo = tempErrorInfo + "0029,";

													downloadDebug.logMessage("Error writing file to object bank. File: " + saveToFile);
												}

												debug.logMessage("HTTPComm::run()", "file written", 6);


												//check hash
												if(hash != null)
												{
													try
													{
														debug.logMessage("HTTPComm::run()", "File hash check started", 6);

														// The file is read back to confirm that the bytes on
														// disk match the hash, not just the bytes that were
														// sent to the stream.
														FileInputStream fin = new FileInputStream(new File(saveToFile));
														bout = new ByteArrayOutputStream();
														try
														{
															while ((read =
															fin.read(tmpBuffer, 0, 1024)) > 0) {
																bout.write(tmpBuffer, 0, read);
															}
														}
														finally
														{
															fin.close();
														}

														byte[] fdata = bout.toByteArray();
														if(Crypto.checkHash(hash, fdata))
														{
															debug.logMessage("HTTPComm::run()", "File succesfully written", 6);
															break;
														}
														else
														{
															debug.logMessage("HTTPComm::run()", "File hash check failed.", 1);
															downloadDebug.logMessage("Written file hash check failed. File: " + saveToFile);
															debug.logMessage("tempErrorInfo: 0030", 1);
															tempErrorInfo = tempErrorInfo + "0030,";
															errorOccured = true;
														}
													}
													catch(Exception e)
													{
														debug.logMessage("HTTPComm::run()", "File read exception: "+e.toString(), 1);
														debug.logException("HTTPComm::run():", e, 1);
														debug.logMessage("tempErrorInfo: 0031", 1);
														tempErrorInfo = tempErrorInfo + "0031,";

														errorOccured = true;

														downloadDebug.logMessage("Error reading file from object bank. File: " + saveToFile);
													}

													debug.logMessage("HTTPComm::run() retrying file write", 6);
												}
											}
										}

										if(!errorOccured)
										{
											// Decryption works on the downloaded bytes and
											// receives the same hash as the check above.
											if(key != null)
												reply = decryptor.decrypt(data, key, hash);
											else
												reply = bout.toByteArray();
										}
									}
									else{
										reply = null;

										debug.logMessage("tempErrorInfo: 0028", 1);
										tempErrorInfo = tempErrorInfo + "0028,";
										downloadDebug.logMessage("Error occured while downloading. Content type does not match expected value. Expected: " + expectedContentType + ", Recieved: " + contentType + ". File: " + saveToFile);
										debug.logMessage("HTTPComm::run()", "Unexpected HTTP content type. Response contentType="+contentType+" Expecting="+expectedContentType, 1);

										//Error details will only be available from the server if the error details is in a XML format, or the content type is text/html
										if(contentType.indexOf("text/xml")==-1 && contentType.indexOf("text/html")==-1)
										{
											downloadDebug.logMessage("No error details were available from the server");
											debug.logMessage("HTTPComm::run()", "No error details were available from the server", 1);
										}
										else
										{
											try
											{
												InputStream in = conn.getInputStream();

												ByteArrayOutputStream bout = new ByteArrayOutputStream();
												byte [] tmpBuffer = new byte [1024];

												for (int read = -1; (read = in.read(tmpBuffer, 0, 1024)) > 0; )
													bout.write(tmpBuffer, 0, read);
												in.close();
												conn.disconnect();
												bout.flush();
												byte[] data = bout.toByteArray();

												String sdata=null;
												try
												{
													// The error body is decoded as UTF-8 when the
													// runtime supports it, and otherwise with the
													// platform default charset.
													sdata = new String(data, "UTF-8");//decode based on utf-8 standard
												}
												catch (UnsupportedEncodingException uee)
												{
													sdata = new String(data); //unable to decode the XML, revert to default encoding
												}

												downloadDebug.logMessage("Server returned the following data:", sdata);
												debug.logMessage("HTTPComm::run() response data=", sdata, 1);
											}
											catch(Exception e)
											{
												downloadDebug.logMessage("No error details were available from the server");
												debug.logException("HTTPComm::run(): An exception occured while trying to retrieve detailed error XML.", e, 1);
											}
										}

										// A content type mismatch is a retryable error even when
										// the server's error details were read.
										errorOccured = true;
									}//end else content type mismatch
								}
							}
							catch(SocketTimeoutException ste){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage("Error occured while downloading. Socket timeout while connecting to server. File: " + saveToFile);
								debug.logMessage("HTTPComm::run()", "Socket timeout" + ste.getMessage(), 1);
								debug.logException("HTTPComm::run():", ste, 1);
							}
							
							catch(ConnectException nex1){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage("Error occured while downloading. Connect Exception while connecting to server. File: " + saveToFile);
								debug.logMessage("HTTPComm::run()", "ConnectException" + nex1.getMessage(), 1);
								debug.logException("HTTPComm::run():", nex1, 1);
							}
							
							catch(NoRouteToHostException nex2){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage("Error occured while downloading. No  RouteTo Host Exception while connecting to server. File: " + saveToFile);
								debug.logMessage("HTTPComm::run()", "NoRouteToHostException" + nex2.getMessage(), 1);
								debug.logException("HTTPComm::run():", nex2, 1);
							}
							catch(UnknownHostException nex3){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage("Error occured while downloading. Unknown Host Exception while connecting to server. File: " + saveToFile);
								debug.logMessage("HTTPComm::run()", "UnknownHostException" + nex3.getMessage(), 1);
								debug.logException("HTTPComm::run():", nex3, 1);
							}
							
							
							catch(Exception ex){
								debug.logMessage("tempErrorInfo: 0100", 1);
								tempErrorInfo = tempErrorInfo + "0100,";
								errorOccured = true;
								downloadDebug.logMessage("Error occured while downloading. Unable to connect to server. File: " + saveToFile);
								debug.logMessage("HTTPComm::run() Exception occured" + ex.getMessage(), 4);
								debug.logException("HTTPComm::run():", ex, 1);
							}

							// A run makes at most transmitMaxRetryCount attempts. With a count of
							// 3, the third failure gives up.
							if(errorOccured ) {
								if(retryCount+1 >= transmitMaxRetryCount){
									//The maximum no of retries have been exceeded
									debug.logMessage("HTTPComm::run()", "retrying count exceeded.", 6);
									debug.logMessage("ERROR Unable to recover after retries. tempErrorInfo: 0036", 1);
									tempErrorInfo = tempErrorInfo + "0036,";
									// The accumulated codes build up in order, such as
									// "0032,0032,0036,". A request with post data stores them in
									// asyncErrorInfo; a plain GET stores them in errorInfo.
									fatalHttpErrorEncountered = true;
									downloadDebug.logMessage("ERROR Giving up. Unable to download file. File: " + saveToFile);

									if(postData != null && !postData.trim().equals("")){
										debug.logMessage("HTTPComm::run()", "asyncErrorInfo:"+tempErrorInfo, 6);

										asyncErrorInfo = tempErrorInfo;
									}
									else{
										debug.logMessage("HTTPComm::run()", "(synchronous) ErrorInfo:"+tempErrorInfo, 6);

										errorInfo = tempErrorInfo;
									}
									break;
								}
								else
								{
									Random rand = new Random();
									int minRetryTime = 1;

									int randTime = minRetryTime;

									// The wait is a random whole number of seconds from
									// minRetryTime up to one less than the maximum. With
									// downloadMaxRetryTime 10, the wait is 1 to 9 seconds.
									// Download mode uses its own maximum, but the retry count
									// always comes from transmitMaxRetryCount.
									if(isDownloadMode)
										randTime += Math.abs(rand.nextInt(downloadMaxRetryTime-minRetryTime));
									else
										randTime += Math.abs(rand.nextInt(transmitMaxRetryTime-minRetryTime));

									debug.logMessage("HTTPComm::run()", "retrying in " + randTime + " seconds. Retry count: "+(retryCount+1), 6);

									downloadDebug.logMessage("Will retry download in " + randTime + " seconds. Retry count: " + (retryCount+1) + ". File: " + saveToFile);

									try{
										// randTime is in seconds and sleep takes milliseconds.
										Thread.sleep(randTime*1000);
									}
									catch(InterruptedException e){
									}

									retryCount ++;
									debug.logMessage("HTTPComm::run()", "retrying now.", 6);
								}
							}
						}
						while(errorOccured && retryCount < transmitMaxRetryCount);
					}
					finally
					{
						// Release in finally, so runQuery is always woken, even if an unchecked
						// exception leaves this loop.
						mtxRead.release();
					}
				}
			}
			finally
			{
				debug.logMessage("Exit: HTTPComm::run()", 3);
			}
		}
	}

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
