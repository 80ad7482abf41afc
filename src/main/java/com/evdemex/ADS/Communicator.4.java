package com.evdemex.ADS;

import edu.oswego.cs.dl.util.concurrent.Mutex;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Handles all the communications with the server
 */
public class Communicator extends JApplet
{
	// ADS interface information required for all methods.
	private URL adsSvcUrl;
	private String lmsSessionId;
	private int debugLevel;
	private String errorInfo = "";
	private String objectBankPath;
	private int transmitInterval;
	private String asyncErrorInfo = "";
	private String token;
	private String scid;
	private String adsSessionToken;
	private String securityType;

	private DebugStream debug;
	private HTTPComm httpComm;

	private DocumentBuilder xmlDocBuilderBG; //XML document builder for BGDataManager thread

	private boolean fatalHttpErrorEncountered = false;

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
				double limit = (val * 1000000) + seq;
				if (limit > Long.MAX_VALUE)
				{
					debug.logMessage("BGDataManager::setRestartNumber()", "Value excedes MAX_LONG. Reset to 0", debug.LOG_WARN);
					seq = 0;
				}
				else
				{
					seq = (val * 1000000) + seq;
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
			// In async mode data is only queued for run(); otherwise it is posted at once, and any
			// failure is dropped silently.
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
				{}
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
				new StringBuffer("<adssvc_request method=\"heartbeat\" lms_token=\"").append(token).append("\" lsid=\"").append(lmsSessionId).append("\"/>").toString();
			try
			{

				postData = new StringBuffer("requestXML=").append(URLEncoder.encode(postData, "UTF-8")).toString();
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
					errorInfo = new StringBuffer(String.valueOf(errorInfo)).append("0018,").toString();
					asyncErrorInfo = new StringBuffer(String.valueOf(asyncErrorInfo)).append("0018,").toString();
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

					// After kill(), the loop keeps going until the queued messages have been sent;
					// it exits only when both conditions hold.
					if (!isAlive && messages.size() == 0)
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
							try
							{
								// Swaps in a fresh map under syncLock so sendMessage() can keep
								// queuing while the old batch is sent. Only the swap is locked, so
								// cur must not be written to after this point.
								LinkedHashMap cur = messages;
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
									accumData = new StringBuffer(accumData).append(((Map.Entry) itr.next()).getValue()).append("\n").toString();
								}

								sendTSDMessage(accumData);
							}
							catch (Exception e)
							{
								debug.logMessage(new StringBuffer("Error : BGDataManager::run(): ").append(e.getMessage()).toString(), debug.LOG_WARN);
								debug.logMessage("asyncErrorInfo: 0019", debug.LOG_WARN);
								asyncErrorInfo = new StringBuffer(String.valueOf(asyncErrorInfo)).append("0019,").toString();
								debug.logException("BGDataManager::run():", e, debug.LOG_WARN);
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
			debug.logMessage("Enter: BGDataManager::sendTSDMessage()", new StringBuffer("innerXML: ").append(innerXML).toString(), debug.LOG_ALL_FUNCTIONS);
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

				debug.logMessage(new StringBuffer("SaveTSD-POST-message: ").append(postDataSb.toString()).toString(), debug.LOG_ALL_FUNCTIONS);
				// The whole XML request is sent form-encoded as the single requestXML field.
				String postData = new StringBuffer("requestXML=").append(URLEncoder.encode(postDataSb.toString(), "UTF-8")).toString();

				//Connect to the server.
				byte[] baResponse = httpComm.runQuery(msgUrlStr.toString(), postData, "text/xml", null, null, null, false);

				// An empty or missing response is treated as neither success nor error, and no
				// error code is recorded.
				if (baResponse == null)
				{
					return;
				}

				String response = new String(baResponse, "UTF-8");
				debug.logMessage(new StringBuffer("SaveTSD-response: ").append(response).toString(), debug.LOG_ALL_FUNCTIONS);

				if (response == null || response.trim().length() <= 0)
				{
					//Errors..take action...for now we ignore it. 
					return;
				}

				//parse response to check its okay.
				Document xmlDoc = xmlDocBuilderBG.parse(new org.xml.sax.InputSource(new StringReader(response)));
				// Expects a tsd element with a status attribute; if either is absent this throws,
				// and the exception goes to the caller.
				response = getNodeValue(xmlDoc.getElementsByTagName("tsd").item(0).getAttributes().getNamedItem("status"));

				if (!response.equalsIgnoreCase("OK"))
				{
					debug.logMessage(new StringBuffer("Error posting SaveTSD data. Response was not ok. \n\r" + "SaveTSD-POST-message=").append(postDataSb.toString()).append(
							"\n\rSaveTSD-response=").append(response).toString(), debug.LOG_WARN);
					debug.logMessage("asyncErrorInfo: 0042", debug.LOG_WARN);
					asyncErrorInfo = new StringBuffer(String.valueOf(asyncErrorInfo)).append("0042,").toString();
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
				msg = new StringBuffer(new java.util.Date().toString()).append(" - ").append(msg).toString();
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
				msg = new StringBuffer(new java.util.Date().toString()).append(" - ").append(msg).append("\n").append(params).toString();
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
				File logFile = null;
				errWriter = new BufferedWriter(new FileWriter(logFile = File.createTempFile("STG_Comm", ".log")));
				System.err.println(new StringBuffer("Log file: ").append(logFile.getAbsolutePath()).toString());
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
							errWriter.write(new StringBuffer(msg).append("\r\n\r\n").toString());
							errWriter.flush();
						}
					}
					catch (Exception e)
					{
						System.err.println("Error occured while writing to log.");
						System.err.println(new StringBuffer("Original message: \n").append(msg).toString());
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
			logFileName = new StringBuffer(String.valueOf(objectBankPath)).append(File.separator).append("DM_Error.").append(System.currentTimeMillis() / 1000).append(".log").toString();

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

				msg = new StringBuffer(new java.util.Date().toString()).append(" - ").append(msg).append("\n").toString();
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
			debug.logMessage("Enter: DownloadDebugStream::logMessage()", new StringBuffer(String.valueOf(msg)).append(" : ").append(params).toString(), debug.LOG_ALL_FUNCTIONS);

			try
			{
				if (!shouldLogMessages)
					return;

				if (errData == null)
				{
					System.err.println("Debug thread not started.");
					return;
				}

				msg = new StringBuffer(new java.util.Date().toString()).append(" - ").append(msg).append("\n").append(params).append("\n").toString();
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
					File logFile = null;
					debug.logMessage(new StringBuffer("DownloadDebugStream: Download log path: ").append(logFileName).toString(), debug.LOG_NONE);
					// logFileName stays null until setFileName() is called, and the resulting
					// exception is logged in the catch below.
					errWriter = new BufferedWriter(new FileWriter(logFile = new File(logFileName)));
					System.err.println(new StringBuffer("Download Log file: ").append(logFile.getAbsolutePath()).toString());
					errWriter.write(errData.toString());
					errWriter.flush();
					errWriter.close();
				}
				catch (Exception e)
				{
					System.err.println("Error creating error download log file.");
					debug.logException("DownloadDebugStream: Error creating error download log file", e, debug.LOG_ALL_FUNCTIONS);
				}
			}
		}
	}

}
