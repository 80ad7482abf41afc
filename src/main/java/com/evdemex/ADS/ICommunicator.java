package com.evdemex.ADS;

/*
  This interface defines all the public functions
  an LMS would need to call in order to use this communicator.
*/
public interface ICommunicator {
  void initialize();
  /**
   * The interval is passed as a string of seconds; heartbeats stay off until this is called.
   */
  void enableBGHearbeats(String sInterval_in_sec); // background heartbeat is off by default

  void finalCleanup();
  /**
   * Returns the error state as an int code.
   */
  int getLastErrorData();
  
  /**
   * Sends any pending data before the background heartbeat thread ends.
   */
  void flushAllDataAndEndBGThread();

  //Returns xml
  String transmitDataASAP(); // By default, transmit @ next heartbeat.  Use this function to transmit ASAP as necessary

  /**
   * The last argument may be null; its name marks it as either null or a zo method.
   */
  String initiateASMT(String sXML, String sTargetLocation_relative, String sWebIDASMethod_null_or_zo);

  //Always return non-null.
  String getDecryptedASMTXml();

  /**
   * The target location is relative, as in initiateASMT.
   */
  String getDecryptedItemPkgXml(String sOnServerZoPath, String sTargetLocation_relative, String sWebIDASMethod_null_or_zo);

   // This api assumes all assets in the runtime files are linked to the current location
   void cleanupAssets(String assetPrefix); /* Null, or any/all assets start with this get deleted*/

  // These apis selects the first record at column 2, if no record is found an empty string is inserted.
    void updateRuntimeXML(String certId, String value);

    //Same api appending to the end of the list
    String appendRuntimeXML(String certId, String value);

  //========================================================================
  //ADS Communicator Setting APIs
  //
  //An invalid URL (empty string or null) resets the URL to use the current active SP
  void setAdsSvcURL(String sURL);

  /**
   * Counterpart of setAdsSvcURL, which resets the URL when given null or an empty string.
   */
  String getAdsSvcURL();

  //ADS Web Call (xmlhttp) timeout.
  //Set to Zero means follow AsynchHTTPRequest's default behavior
  void setTransmitTimeoutSecond(String sSeconds);

  /**
   * The timeout is kept as a string of seconds, where zero means the request's default.
   */
  String getTransmitTimeoutSecond();

  void setDebugLevel(String sLevel);

  String getDebugLevel();

  void setToken(String sTokenIn);

  String getToken();

  /**
   * The ID is set and read as a plain string, like the other settings.
   */
  void setID(String sID);
  String getID();

  //if OPT_CNTRL_MODE_ADS (default) uses ADS's session token mechanism.
  //if LMSManaged use the latest token set via API
  void setControlMode(String sMode);
  /**
   * Returns the mode chosen with setControlMode, where ADS token handling is the default.
   */
  String getControlMode();

  //if OPT_ENCRYPT_WITH_ASE -> data will be encrypted with secure hash.
  //if OPT_ENCRYPT_WITH_HEX (default) -> data will be encrypted with secure hash using the double-hash method.
  //if OPT_ENCRYPT_WITH_NONE -> no encryption.
  void setEncryption(String sEncryptionType);
  /**
   * Returns one of the OPT_ENCRYPT_WITH options, where hex is the default.
   */
  String getEncryption();

  //if SECURITY_LEVEL_NONE (default), no data encrypted for this session.
  //if SECURITY_LEVEL_CRYPTO, decrypted data provided back to any calls to getDecryptedASMTXml();

  void setSecurityType(String sTypeIn);
  /**
   * Returns the security level set above, where none is the default.
   */
  String getSecurityType();

  //Return the current ADS token provided after a successful registration.
  //ADS token must be provided to RTE for security purposes and use in following requests
  //after (re)login to ADS service.
  String getADSSessionToken();

  //LMS Server session value: needed for real-time encryption key exchange and as an UID
  void setLMSSessionId(String sLMSCtxtId);

  /**
   * Like the other settings, the value is passed and returned as a string.
   */
  void setSCID(String sSCIDIn);
  String getSCID();

}
