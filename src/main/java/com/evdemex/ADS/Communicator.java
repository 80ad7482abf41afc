package com.evdemex.ADS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
    private Hashtable keyRing;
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
        fileManager.manageFile(null, null, null, 3);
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
        StringTokenizer strtok = new StringTokenizer(version, "._");
        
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
            // Values of zero or below are raised to 1, so the retry time is always at least 1.
            if (transmitMaxRetryTime <= 1)
                transmitMaxRetryTime = 1;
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
            // This uses the same floor of 1 as the transmit retry time.
            if (downloadMaxRetryTime <= 1)
                downloadMaxRetryTime = 1;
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
}
