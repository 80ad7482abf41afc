package com.evdemex.ADS;

import edu.oswego.cs.dl.util.concurrent.Mutex;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;
import javax.swing.JApplet;
import javax.xml.parsers.DocumentBuilder;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Communicator extends JApplet {
    
    /** Indicates if the Applet is run in a Mac OSX system */
    static boolean isMacOSX;

    /** Flag that indicates if the Assessment data is encrypted. */
    private boolean isDataEncrypted;
    
    private FileManager fileManager;
    private DebugStream debug;
    private XMLTransformer xmlTransformer;
    private DocumentBuilder xmlDocBuilder;
   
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
                                out.write(fileData);
                                out.flush();
                                out.close();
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
                            srcAttrib.setNodeValue(((String) assets.get(refId)).toString());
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
                    Object key = null;
                    Vector map =(Vector) globalAssetItemMap.get(key = assetMapKeys.nextElement());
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
    
    
}
