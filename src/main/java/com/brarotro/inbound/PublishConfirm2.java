/*
 * Copies an inbound product instance's current document into the product instance that shares its
 * common reference id, optionally storing OCR text from TIFF pages as that document's full text.
 * The workitem behind the activity item gives the inbound instance. Its RealCommonReferenceID,
 * taken from the workitem or the instance, finds the target. Text read from workitem properties or
 * the TIFF is held in the fulltxt, matchedtxt and xmlTagMap fields for the rest of the run. In
 * demo configuration that text is also saved as separate documents. The target is then flagged as
 * received, the inbound folder and instance may be deleted, and the target is attached to the
 * workitem.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.SystemConfig;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.EntityType;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowClient;
import com.brarotro.workflow.remote.WorkflowClientFactory;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class PublishConfirm2 implements WorkflowClassTool {
    static Category log = Category.getInstance(PublishConfirm2.class.getName());
    /**
     * Resource id of the inbound document, recorded only when full text is extracted from it;
     * stays -1 when fulltxt comes from the workitem.
     */
    private int resId = -1;   
    /**
     * These fields and tagMap, a vector of NVPair entries, are read only by publishToConfirm2: the
     * folder title to search, the doc type used to build document titles and the source resource.
     */
    private  String tradeFolderTitle;
    private  String doctype;
    private ResourceLocal docRes;
    private Vector tagMap = null;
    /**
     * Starts empty and is replaced only when the workitem carries matchedtxt; in demo mode it is
     * saved as the tag file even when empty.
     */
    private String matchedtxt = "";
    /**
     * After extraction, null means no TIFF or a failed read, and no text document is then stored;
     * empty means the TIFF pages gave no text, which skips the full-text attach but still saves
     * the demo text document.
     */
    private String fulltxt = "";
    /**
     * Reset to empty whenever the workitem lacks XMLTagMap, so a value from an earlier run on the
     * same instance is not reused.
     */
    private String xmlTagMap = "";
    
    public PublishConfirm2() {}        	
    
    /**
     * Returns a new instance on each call, so its per-run fields start at their defaults.
     */
    public static PublishConfirm2 getInstance (){ 
        return new PublishConfirm2();
    }
    
    /**
     * Flags deleteInboundDocs, deleteInboundPI and createNewVersion act only when exactly "true".
     * Returns TRUE on success and FALSE on finder, workflow, resource, generation, validation or
     * other failures. EJB and remote failures are thrown as AuditRollbackException.
     */
    public Boolean runTool(ActivityItemLocal aItem, Map props
                          ) throws AuditRollbackException {
        
        String deleteDocs = (String)props.get("deleteInboundDocs");        
        String deletePI = (String)props.get("deleteInboundPI");
        String newVersion = (String)props.get("createNewVersion");
        String documentTitle = (String)props.get("documentTitle");

        try{            
            WorkitemLocal item = aItem.getWorkitemLocal();
            WorkitemData wData = item.getData();
            HashMap procData = wData.getProperties();
            
		    // One home serves both lookups: the inbound instance by the workitem's remote id and
		    // the target instance by common reference id.
		    ProductInstanceLocalHome pil = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
		    
		    // get the prodinst that will contain the original document
		    ProductInstanceLocal piInbound = pil.findByPrimaryKey(wData.getRemoteId());
            
		    // get the real common reference id from the workitem properties, falling back to the inbound prodinst
            String refId = (String)procData.get("RealCommonReferenceID");
            // A RealCommonReferenceID on the workitem overrides the one stored on the inbound
            // instance.
            if (refId == null)
                refId = (String)piInbound.getValue("RealCommonReferenceID");
            
            String inboundSource = (String)piInbound.getValue("InboundSource");
            // Normalised to empty so the later "fpml" comparison and the InboundSource write never
            // receive null.
            if (inboundSource == null)
                inboundSource = "";
            
            log.debug(">>>>> RealCommonReferenceID = " + refId);
            log.debug(">>>>> InboundSource = " + inboundSource);
		    
		    // get the prodinst (pi) that contains the real product instance
		    ProductInstanceLocal pi = pil.findByCommonRefId(refId);

		    if(procData.containsKey("XMLTagMap")){
                this.xmlTagMap = (String)procData.get("XMLTagMap");
            }else{
                this.xmlTagMap = "";
            }
		    
		    // Unlike the tag map, matchedtxt keeps its earlier value when the property is absent.
		    if(procData.containsKey("matchedtxt")){
                this.matchedtxt = (String)procData.get("matchedtxt");
            }
            
            log.debug("PublishConfirm2.runTool: getting fulltxt");
            // A precomputed fulltxt property skips OCR; otherwise text is read from the inbound
            // document, but only when it is a TIFF.
            if(procData.containsKey("fulltxt")){
                this.fulltxt = (String)procData.get("fulltxt");
            }else{
                try {
                    resId = piInbound.getDocmgrDoc();
                    ResourceLocal fullTextDocRes = Util.getDocRes(resId);
                    FileData fullTextDocData = fullTextDocRes.getFileVersion(fullTextDocRes.getCurrentVersion(), false);
                    TiffImage tiff = new TiffImage();     
                    log.debug(">>>>> before tiff.ReadTiff(docData.data)");
                    fullTextDocData.data.toString();
                    log.debug(">>>>> doc extension = " +  fullTextDocData.extension);
                    // Either the extension or the MIME type ending in tif or tiff counts, e.g.
                    // extension "pdf" with MIME type "image/tiff" is read as a TIFF; a null
                    // extension throws and is handled by the catch below.
                    if (fullTextDocData.extension.endsWith("tif") || fullTextDocData.extension.endsWith("tiff")
                        || fullTextDocData.mimeType.endsWith("tif") || fullTextDocData.mimeType.endsWith("tiff"))
                    {
                        log.info("The document with resource id : " + resId + " IS a tif.");
                        tiff.ReadTiff(fullTextDocData.data);
                        int i = 0;
                        // Page texts are appended in page order with no separator to the field's
                        // current value, e.g. pages "AB" and "CD" give "ABCD".
                        for (i=0; i<tiff.pages.size(); i++) {
                          this.fulltxt = this.fulltxt.concat(tiff.getText(i));
                        }
                    } else {
                        log.info("The document with resource id : " + resId + " IS NOT a tif");
                        this.fulltxt = null;
                    }
                } catch (Exception excp) {
                    log.warn("PublishConfirm2 Exception getting fulltxt: " + excp, excp);
                    this.fulltxt = null;
                }
            }
            
            if(this.fulltxt != null) {
                log.debug("this.fulltext != null");
            }

		    // get the doc type
		    String doctype = (String)piInbound.getValue("RealDoctype");
		    
		    // A non-blank documentTitle prop is used unchanged; otherwise RealDoctype "Swap" gives
		    // "Inbound Swap", and a missing or empty one gives "Inbound Document".
		    String title = null;
		    // check if a document title was specified. if so, use it instead of the doc type.
            if (documentTitle != null && documentTitle.trim().length() > 0) {
                title = documentTitle;
            } else {
    		    if (doctype == null)
                    doctype = "";
    		    else
                    log.debug(">>> title = " + doctype);
    		    if (doctype.equals(""))
                    title = "Inbound Document";
    		    else
                    title = "Inbound " + doctype;
            }

		    log.debug(">>> title2 = " + title);

		    // get the original document
		    ResourceLocal docResIn = Util.getDocRes(piInbound.getDocmgrDoc());
		    FileData docFileData = docResIn.getFileVersion(docResIn.getCurrentVersion(), false);
		    
            // get the original name of the document
            String origname = (String)piInbound.getValue("Filename");
		    log.debug(">>> origname = " + origname);
		    // Without a stored filename one is built from the title and the source extension, e.g.
		    // "Inbound Swap.pdf".
		    if (origname == null || origname.equals(""))
                origname = title + "." + docFileData.extension;
            log.debug(">>> origname2 = " + origname);
		    
		    boolean defaultflag = false;
		    String defaultStr = (String)props.get("default");
	  	    // Only a "default" prop equal to "true", ignoring case, saves the new document as
	  	    // default. DefaultDocSet works as a latch. The first default save while it is false
	  	    // records the previous document in LastDefaultDoc and sets the flag, so later saves
	  	    // keep that first value. A null flag records nothing.
	  	    if (defaultStr != null && defaultStr.equalsIgnoreCase("true")) {
                defaultflag = true;
		  	    Boolean defDocSet = (Boolean)pi.getValue("DefaultDocSet");
		  	    if (defDocSet != null) {
                    log.debug(">>> defDocSet = " + defDocSet.toString());
                    if (defDocSet.booleanValue() == false) {
                        // before saving the new doc as default, remember the current default doc
                        pi.setValue("LastDefaultDoc", pi.getDocmgrDoc());
                        // set the flag so we don't remember other current defaults
                        pi.setValue("DefaultDocSet", new Boolean(true));
                    }
                } else
                    log.debug(">>> defDocSet == null ");
		    }
              
            // The target's DocType is set to the title while documents are saved, and restored
            // afterwards only if it held a non-null value before.
            String currentDoctype = (String)pi.getValue("DocType");
            pi.setValue("DocType", title);

		     log.debug(">>> isDefault = " + String.valueOf(defaultflag));
		    
		    // set the doc
		    Integer newDocId=null;
		    // Exactly "true" selects the six-argument saveDoc overload; any other value, or none,
		    // uses the five-argument one.
		    if (newVersion != null && newVersion.equals("true")) {
                newDocId = pi.saveDoc(title, docFileData.data, origname, defaultflag, false, false);
            }else{
                newDocId = pi.saveDoc(title, docFileData.data, origname, defaultflag, false);
            }

            // Full text is attached only when non-empty; the finally releases the version lock
            // even if putFullText throws.
            if (fulltxt != null && fulltxt.length() > 0) {
                ResourceLocal newDocRes = Util.getDocRes(newDocId);
                newDocRes.lockCurrentVersion();
                try {
                    newDocRes.putFullText(fulltxt.getBytes());
                } finally {
                    newDocRes.unlockCurrentVersion();
                }
                log.info("Added the full text to the document: resource id = " + newDocRes.getId().intValue());
            }

            if(currentDoctype != null)
                pi.setValue("DocType", currentDoctype);
            
            // remember the ID of the matching doc
            piInbound.setValue("RealDocResId", newDocId.toString());
		    
            // if we are in the demo configuration, set some extra docs
            if (InboundConfig.getInstance().getDemoConfig() && !inboundSource.equalsIgnoreCase("fpml")) {
                // Demo mode applies when the config flag is set and the source is not fpml,
                // ignoring case. It saves texts under chained titles, e.g. "Inbound Swap - full
                // text", then "Inbound Swap - full text - tag file", then "... - tag file - xml
                // file". The full-text part of each name appears only when fulltxt is non-null.
                if(this.fulltxt != null){
                    title += " - full text";                
                    pi.setValue("DocType", title);
                    pi.saveDoc(title,this.fulltxt.getBytes(),title+".txt",false,false);
                }                

                String docNameTag = title + " - tag file";                
                pi.setValue("DocType",docNameTag);        
                pi.saveDoc(docNameTag,this.matchedtxt.getBytes(),docNameTag+".txt",false,false);

                // The XML document is skipped when the tag map is empty.
                if(this.xmlTagMap != null && this.xmlTagMap.length() > 0){
                    docNameTag += " - xml file";
                    pi.setValue("DocType",docNameTag);
                    pi.saveDoc(docNameTag,this.xmlTagMap.getBytes(),docNameTag+".xml",false,false);
                }
                // DocType is restored again because the demo saves changed it after the first
                // restore.
                if(currentDoctype != null)
                    pi.setValue("DocType", currentDoctype);
            }

            // indicate that the inbound doc has been received
            pi.setValue("InboundReceived", "true");
            // make sure we set the inbound source
            pi.setValue("InboundSource", inboundSource);
            
            // remove any child docs in the inbound folder, and the folder itself, if necessary
            if (deleteDocs != null && deleteDocs.equals("true")) {
                // The inbound folder's children are removed before the folder itself.
                ResourceLocal folder = Util.getDocRes(piInbound.getDocmgrFolder());
                ArrayList children = folder.getChildrenLocal();
                int childCount = children.size();
                for (int i=0; i<childCount; i++) {
                    ((ResourceLocal)children.get(i)).remove();
                }
                folder.remove();
            }
            
            // remove the inbound prodinst if necessary
            if (deletePI != null && deletePI.equals("true")) {
               // Removal comes after every read and write of the inbound instance above, including
               // the RealDocResId write.
               piInbound.remove();
            }
            
            // The target is attached under the handle name prodinst, which happens only when every
            // earlier step succeeded.
            item.attachRemoteHandle("prodinst", pi.getProdinstId());
           
        }
        catch (FinderException fe) {
            fe.printStackTrace();
		    log.error("FinderException in PublishConfirm2: " + fe);
            return Boolean.FALSE;
        }
        catch (EJBException e) {
            e.printStackTrace();
            log.error("EJBException in PublishConfirm2: " + e);
            throw new AuditRollbackException(e.getMessage());
        }
        catch (RemoteException re) {
            re.printStackTrace();
            log.error("RemoteException in PublishConfirm2: " + re);
            throw new AuditRollbackException(re.getMessage());
        }
        catch (WorkflowException we) {
            we.printStackTrace();
            log.error("WorkflowException in PublishConfirm2: " + we);
            return Boolean.FALSE;
        }
        catch (ResourceException re) {
            re.printStackTrace();
            log.error("ResourceException in PublishConfirm2: " + re);
            return Boolean.FALSE;
        }
        catch (GenerationException ge) {
            ge.printStackTrace();
            log.error("GenerationException in PublishConfirm2: " + ge);
            return Boolean.FALSE;
        }
        catch (ValidationException ve) {
            ve.printStackTrace();
            log.error("ValidationException in PublishConfirm2: " + ve);
            return Boolean.FALSE;
        }        
        catch (Exception e) {
            e.printStackTrace();
            log.error("Exception in PublishConfirm2: " + e);
            return Boolean.FALSE;
        }        
        
        return Boolean.TRUE;
    }

    //********************************************************************************************
    private void moveTradeOutOfQueue(String refId,
                                     String wfName,
                                     String actName,
                                     String procName
                                    ) throws WorkflowException {
        // Scans the work list of the named activity for the first item whose product instance has
        // CommonReferenceID equal to refId. It changes that activity item's state to "outbound"
        // with 5 as the second argument. It returns quietly when nothing matches.
        try {
            WorkflowClientFactory fac = new WorkflowClientFactory();
            WorkflowClient client = fac.getClientHome().create();
            List al = client.getWorkListForActivity(wfName, actName);
            
            for (int i=0; i < al.size(); i++) {
                // Each work-list entry is an EJB handle, narrowed to a remote ActivityItem.
                ActivityItem ai = (ActivityItem) PortableRemoteObject.narrow(((Handle)al.get(i)).getEJBObject(), ActivityItem.class);
                if (ai == null) {
                    throw new WorkflowException("WorkflowClient.getErrorListForActivity returned null Activity Item");
                }
                Workitem item = ai.getWorkitem();
                WorkitemData wData = item.getData();
                
                ProductInstanceLocalHome pil = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
                ProductInstanceLocal pi = pil.findByPrimaryKey(wData.getRemoteId());
                String thisRefId = (String)pi.getValue("CommonReferenceID");

                Integer itemId = item.getWorkitemId();
                
                // A null CommonReferenceID on a scanned instance throws here, which ends the scan
                // through the catch below.
                if(thisRefId.equals(refId)){
                    
                    // The activity item is fetched again through the client by its composite key
                    // of activity, workitem id, process and workflow names.
                    ActivityItemPK pk = new ActivityItemPK(actName,
                                                       itemId,
                                                       procName,
                                                       wfName);
                    ActivityItem ai2 = client.getActivityItem(pk);
                    ai2.changeState("outbound", 5);
                                    
                    // Only the first matching item is moved.
                    return;
                
                }
            }
        }catch(Exception e){
            // Every failure, including the WorkflowException thrown above, is replaced by a new
            // WorkflowException with a fixed message; the original detail is only logged at debug
            // level.
            log.debug("Exception in moveTradeOutOfQueue:  " + e.getMessage());
            throw new WorkflowException("Exception in moveTradeOutOfQueue");
        }
    }
    
    private Integer publishToConfirm2(){        
        // Creates a "Returned" copy of docRes plus TagMap, OCR NV Pairs and Full Text Results
        // documents in the first folder titled tradeFolderTitle. Returns the Returned document's
        // id, or -1 if a failure happens before that id is read. Later failures are only logged,
        // and the id is still returned.
        Integer returnedDocResId = new Integer(-1);

        try {

            DocMgrFactory fac = DocMgrFactoryInternal.getInstance();
            SystemConfig systemConfig = fac.getSystemConfigHome().create();

            log.debug("Searching for folder: " + this.tradeFolderTitle);
            // Only the first folder with that title is used; an empty result throws and leaves the
            // result at -1.
            Resource folder = (Resource)((List)fac.getResourceHome().findFolderByTitle( this.tradeFolderTitle)).get(0);
            Resource returnedDoc = fac.getResourceHome().createDocument(folder.getId(), this.doctype + " - Returned");

            FileData docFileData = this.docRes.getFileVersion(docRes.getCurrentVersion(), false);
            // The copy is stored with extension tif whatever the source extension was.
            docFileData.extension = "tif";
            returnedDoc.putFile(docFileData);

            // The folder's entity type says which index slot holds the document title; the value
            // is parsed from text.
            int docTitleIndex = Integer.parseInt(systemConfig.getEntityType(folder.getData().getEntityType()).getDocTitleIndex());

            ResourceData data = returnedDoc.getData();
            data.getIndex()[docTitleIndex] = this.doctype + " - Returned";
            returnedDoc.setData(data);
            returnedDocResId = returnedDoc.getId();

            Resource tagmap  = fac.getResourceHome().createDocument(folder.getId(), this.doctype + " - TagMap");
            Resource nvpairs = fac.getResourceHome().createDocument(folder.getId(), this.doctype + " - OCR NV Pairs");
            Resource fulltxt = fac.getResourceHome().createDocument(folder.getId(), "Full Text Results");

            EntityType eType = systemConfig.getEntityType(returnedDoc.getData().getEntityType());

            ResourceData tm = tagmap.getData();
            ResourceData np = nvpairs.getData();
            ResourceData ft = fulltxt.getData();

            // Each companion document gets the Returned document's index values. The title slot
            // gets a suffix only when its index type is "string", e.g. "Swap - Returned" becomes
            // "Swap - Returned - TagMap".
            for(int i=0; i<data.getIndex().length; i++){
                if(i==docTitleIndex){
                    if(( (String)eType.getIndexType().get(i) ).equalsIgnoreCase("string")){
                        tm.getIndex()[i] = data.getIndex()[i] + " - TagMap";
                        np.getIndex()[i] = data.getIndex()[i] + " - ocr n/v pairs";
                        ft.getIndex()[i] = data.getIndex()[i] + " - ocr full text";
                    }else{
                        tm.getIndex()[i] = data.getIndex()[i];
                        np.getIndex()[i] = data.getIndex()[i];
                        ft.getIndex()[i] = data.getIndex()[i];
                    } 
                }else{
                    tm.getIndex()[i] = data.getIndex()[i];
                    np.getIndex()[i] = data.getIndex()[i];
                    ft.getIndex()[i] = data.getIndex()[i];
                }                
            }

            // Fields are copied by position, which needs each companion's fields array to be at
            // least as long as the source's.
            for(int i=0; i<data.getFields().length; i++){
                tm.getFields()[i] = data.getFields()[i];
                np.getFields()[i] = data.getFields()[i];
                ft.getFields()[i] = data.getFields()[i];
            }

            tagmap.setData(tm);
            nvpairs.setData(np);
            fulltxt.setData(ft);
                    
            log.debug("publishToConfirm: Loading TagMap into xml");
            // Each NVPair becomes a tag element with CDATA-wrapped name and value, separated by
            // tabs. Only the opening line ends in a newline, e.g. one pair gives
            // "<tag-map>\n\t<tag>\t\t<name><![CDATA[n]]></name>...".
            String tagMapXml = "<tag-map>\n";
            NVPair nv;
            
            for(Enumeration e=this.tagMap.elements(); e.hasMoreElements();) { 
                nv = (NVPair)e.nextElement();
                log.debug("publishToConfirm: adding nvpair to xml string");
                log.debug("publishToConfirm: name=" + nv.getName()); 
                log.debug("publishToConfirm: value={" + nv.getValue() + "}");
                tagMapXml += "\t<tag>";
                tagMapXml += ("\t\t<name><![CDATA[" + nv.getName() + "]]></name>");
                tagMapXml += ("\t\t<value><![CDATA[" + nv.getValue() + "]]></value>");
                tagMapXml += "\t</tag>";
            }
            tagMapXml += "</tag-map>";
            log.debug("publishToConfirm: tagMapXml=" + tagMapXml);

            FileData tagMapFileData = new FileData();
            tagMapFileData.data = tagMapXml.getBytes();
            tagMapFileData.extension = "xml";
            // Each companion receives its file and the same bytes as full text, and then its
            // current version is unlocked.
            tagmap.putFile(tagMapFileData);
            tagmap.putFullText(tagMapXml.getBytes());
            tagmap.unlockCurrentVersion();
            
            FileData ocrTxtFileData = new FileData();
            ocrTxtFileData.data = this.matchedtxt.getBytes();
            ocrTxtFileData.extension = "txt";
            nvpairs.putFile(ocrTxtFileData);
            nvpairs.putFullText(this.matchedtxt.getBytes());
            nvpairs.unlockCurrentVersion();

            FileData fullTextFileData = new FileData();
            // A null fulltxt throws here and is caught below, so the two companions already
            // written keep their content.
            fullTextFileData.data = this.fulltxt.getBytes();
            fullTextFileData.extension = "txt";
            fulltxt.putFile(fullTextFileData);
            fulltxt.putFullText(this.fulltxt.getBytes());
            fulltxt.unlockCurrentVersion();
        }        
        catch (Exception e) {
            e.printStackTrace();
            log.error("Exception in PublishConfirm2 Tool : in publishToConfirm()" + e.getMessage());
        }      
        return returnedDocResId;
    }

}
