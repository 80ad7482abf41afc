package com.evdemex.ADS;

import com.evdemex.util.CryptoLE.Crypto;

import edu.oswego.cs.dl.util.concurrent.Mutex;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JApplet;

/**
 * The Communicator class manages the data connection
 * from the ADS to server(s) for such tasks as downloading
 * content into the local object bank, and uploading transaction
 * or log data.
 *
 */
public class Communicator extends JApplet {
	private boolean fatalHttpErrorEncountered = false;
	private int transmitMaxRetryTime;
	private int downloadMaxRetryTime;
	private int transmitMaxRetryCount;
	private String errorInfo = "";
	private String asyncErrorInfo = "";
	private Decryptor decryptor;
	private DebugStream debug;
	private DownloadDebugStream downloadDebug;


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

					// An empty URL goes back to waiting without sending a request.
					if (queryString.equals("")) continue;

					try
					{
						int retryCount =0;
						boolean errorOccured = false;
						String tempErrorInfo = "";

						do
						{
							errorOccured = false;

							try{
								debug.logMessage("HTTPComm::run()", "queryString="+queryString + "\nPost data: "+postData, 4);
								URL url = new URL(queryString.toString());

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
									debug.logMessage("HTTPComm::run()", new StringBuffer("Bad HTTP responseCode=").append(conn.getResponseCode()).append(" responseMessage=").append(conn.getResponseMessage()).toString(), 1);
									downloadDebug.logMessage(new StringBuffer("Bad HTTP status code: ").append(conn.getResponseCode()).append(" message=").append(conn.getResponseMessage()).append(". File: ").append(saveToFile).toString());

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

												downloadDebug.logMessage(new StringBuffer("Response data hash check failed.. File: ").append(saveToFile).toString());
											}
										}

										if(saveToFile != null && !errorOccured)
										{
											debug.logMessage("HTTPComm::run()", "Attempt to save to file: "+saveToFile, 6);

											// The file write is tried up to three times. The loop
											// ends early only when reading the file back matches
											// the hash. Without a hash, every pass writes the file
											// again.
											for (int fRetryCount = 0; fRetryCount < 3; fRetryCount++)
											{
												try
												{
													FileOutputStream fout = new FileOutputStream(new java.io.File(saveToFile));
													fout.write(data);
													fout.flush();
													fout.close();
												}
												catch(Exception e)
												{
													debug.logException("HTTPComm::run():", e, 1);
													errorOccured = true;

													debug.logMessage("tempErrorInfo: 0029", 1);
													tempErrorInfo = tempErrorInfo + "0029,";

													downloadDebug.logMessage(new StringBuffer("Error writing file to object bank. File: ").append(saveToFile).toString());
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
														FileInputStream fin = new FileInputStream(new java.io.File(saveToFile));
														bout = new ByteArrayOutputStream();
														while ((read =
														fin.read(tmpBuffer, 0, 1024)) > 0) {
															bout.write(tmpBuffer, 0, read);
														}
														fin.close();

														byte[] fdata = bout.toByteArray();
														if(Crypto.checkHash(hash, fdata))
														{
															debug.logMessage("HTTPComm::run()", "File succesfully written", 6);
															break;
														}
														else
														{
															debug.logMessage("HTTPComm::run()", "File hash check failed.", 1);
															downloadDebug.logMessage(new StringBuffer("Written file hash check failed. File: ").append(saveToFile).toString());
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

														downloadDebug.logMessage(new StringBuffer("Error reading file from object bank. File: ").append(saveToFile).toString());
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
										downloadDebug.logMessage(new StringBuffer("Error occured while downloading. Content type does not match expected value. Expected: ").append(expectedContentType).append(", Recieved: ").append(contentType).append(". File: ").append(saveToFile).toString());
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
												catch (java.io.UnsupportedEncodingException uee)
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
								downloadDebug.logMessage(new StringBuffer("Error occured while downloading. Socket timeout while connecting to server. File: ").append(saveToFile).toString());
								debug.logMessage("HTTPComm::run()", new StringBuffer("Socket timeout").append(ste.getMessage()).toString(), 1);
								debug.logException("HTTPComm::run():", ste, 1);
							}
							
							catch(ConnectException nex1){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage(new StringBuffer("Error occured while downloading. Connect Exception while connecting to server. File: ").append(saveToFile).toString());
								debug.logMessage("HTTPComm::run()", new StringBuffer("ConnectException").append(nex1.getMessage()).toString(), 1);
								debug.logException("HTTPComm::run():", nex1, 1);
							}
							
							catch(NoRouteToHostException nex2){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage(new StringBuffer("Error occured while downloading. No  RouteTo Host Exception while connecting to server. File: ").append(saveToFile).toString());
								debug.logMessage("HTTPComm::run()", new StringBuffer("NoRouteToHostException").append(nex2.getMessage()).toString(), 1);
								debug.logException("HTTPComm::run():", nex2, 1);
							}
							catch(UnknownHostException nex3){
								reply = null;
								debug.logMessage("tempErrorInfo: 0032", 1);
								tempErrorInfo = tempErrorInfo + "0032,";
								errorOccured = true;
								downloadDebug.logMessage(new StringBuffer("Error occured while downloading. Unknown Host Exception while connecting to server. File: ").append(saveToFile).toString());
								debug.logMessage("HTTPComm::run()", new StringBuffer("UnknownHostException").append(nex3.getMessage()).toString(), 1);
								debug.logException("HTTPComm::run():", nex3, 1);
							}
							
							
							catch(Exception ex){
								debug.logMessage("tempErrorInfo: 0100", 1);
								tempErrorInfo = tempErrorInfo + "0100,";
								errorOccured = true;
								downloadDebug.logMessage(new StringBuffer("Error occured while downloading. Unable to connect to server. File: ").append(saveToFile).toString());
								debug.logMessage(new StringBuffer("HTTPComm::run() Exception occured").append(ex.getMessage()).toString(), 4);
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
									downloadDebug.logMessage(new StringBuffer("ERROR Giving up. Unable to download file. File: ").append(saveToFile).toString());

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
									int randTime = 0;

									int minRetryTime = 1;

									randTime = minRetryTime;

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

									downloadDebug.logMessage(new StringBuffer("Will retry download in ").append(randTime).append(" seconds. Retry count: ").append(retryCount+1).append(". File: ").append(saveToFile).toString());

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


}
