/*
 * Copies an inbound document onto the product instance that the workitem's common reference points
 * to, as one step of a workflow. runTool loads the workitem's source product instance and finds
 * the real instance by common reference id. It then saves the source document's current file under
 * a computed title and attaches full text from a workitem property or an OCR XML resource. It also
 * records inbound status and, when token flags allow it, deletes the source folder and the source
 * instance. Most failures mark the JTA transaction rollback-only and return FALSE; EJB and remote
 * failures are rethrown as AuditRollbackException. publishToConfirm2 reads the tradeFolderTitle,
 * doctype, docRes and tagMap fields, so those must be set before it runs.
 */
package com.quarodex.inbound;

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
import com.brarotro.tools.perf.Monitor;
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

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/* 
Description:	WF Tool class - triggered workflow tool used to
		create a NEW DOCUMENT with full text
*/

public class PublishConfirm2 implements WorkflowClassTool
{
	/**
	 * Stays -1 unless runTool parses an xmlDocResId from the source instance.
	 */
	private int resId = -1;
	private String tradeFolderTitle;
	private String doctype;
	private ResourceLocal docRes;
	/**
	 * Each element is cast to NVPair when publishToConfirm2 builds the tag-map XML.
	 */
	private java.util.Vector tagMap = null;
	private String matchedtxt="";
	/**
	 * runTool can leave this null when neither the workitem nor an OCR resource supplies text;
	 * null skips every full-text write.
	 */
	private String fulltxt="";
	private String xmlTagMap="";

	static Category log = Category.getInstance(PublishConfirm2.class.getName());

	public PublishConfirm2() {
	}
	/**
	 * Each call returns a fresh tool, so the text fields set by one run never carry into another.
	 */
	public static PublishConfirm2 getInstance() {
		return new PublishConfirm2();
	}

	/**
	 * Flag tokens count as set only for the exact lowercase string "true", except "default", which
	 * is matched case-insensitively; returns TRUE only after every step succeeds.
	 */
	public Boolean runTool(ActivityItemLocal activityItem, Map tokens) throws AuditRollbackException
	{
		Boolean rc = new Boolean("false");
		String deleteInboundDocs = (String) tokens.get("deleteInboundDocs");
		String deleteInboundPI = (String) tokens.get("deleteInboundPI");
		String createNewVersion = (String) tokens.get("createNewVersion");
		String documentTitle = (String) tokens.get("documentTitle");
		String titlePrefix = (String) tokens.get("titlePrefix");
		try {
			WorkitemData workitemData = activityItem.getWorkitemLocal().getData();
			HashMap hm = workitemData.getProperties();
			ProductInstanceLocalHome piHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
			ProductInstanceLocal piLocal = piHome.findByPrimaryKey(workitemData.getRemoteId());
			// A RealCommonReferenceID workitem property takes precedence over the value stored on
			// the source product instance.
			String commonRefFromProperties = hm.get("RealCommonReferenceID")==null ? (String) piLocal.getValue("RealCommonReferenceID") : (String) hm.get("RealCommonReferenceID");
			String inboundSource = (String) piLocal.getValue("InboundSource");
			if (inboundSource == null) inboundSource = "";
			log.debug(">>>>> RealCommonReferenceID = "+commonRefFromProperties);
			log.debug(">>>>> InboundSource = "+inboundSource);
			// This is the target that receives the new document; the source instance piLocal only
			// supplies data.
			ProductInstanceLocal realPiLocal = piHome.findByCommonRefId(commonRefFromProperties);


			// RETRIEVE TAGMAP, MATCHEDTXT, and FULLTXT INFO
			if (hm.containsKey("XMLTagMap")) xmlTagMap = (String) hm.get("XMLTagMap");
			else xmlTagMap="";

			// If the property is absent, matchedtxt keeps its initial empty string, which is still
			// written as the tag file in the demo branch.
			if (hm.containsKey("matchedtxt"))
			{
				matchedtxt = (String) hm.get("matchedtxt");
			}

			log.debug("PublishConfirm2.runTool: getting fulltxt");
			// Full text comes from the workitem property, or else from all pages of the OCR
			// resource. For example, xmlDocResId "123" loads resource 123, while a non-numeric id
			// or any load failure is logged and leaves fulltxt null.
			if (hm.containsKey("fulltxt")) fulltxt = (String) hm.get("fulltxt");
			else
			{
				// fall back to the OCR XML resource of the source prodinst
				String xmlDocResId = (String) piLocal.getValue("xmlDocResId");
				log.debug("PublishConfirm2 xmlDocResId: " + xmlDocResId);
				if (  xmlDocResId != null && xmlDocResId.trim().length() > 0 )
				{
					try
					{
						this.resId = new Integer(xmlDocResId).intValue();
						ResourceLocal realResLocal = Util.getDocRes(resId);
						fulltxt = Util.getImageText(realResLocal).getFullTextFromAllPages();
					}
					catch (Exception e)
					{
						log.warn("Problems parsing for OCR XML resource: " + xmlDocResId, e);
						fulltxt = null;
					}
				}
				else fulltxt = null;
			}
			if (fulltxt != null) log.debug("this.fulltext != null");

			// get source doctype and construct the title
			String doctype = (String) piLocal.getValue("RealDoctype");
			String title;
			// Title precedence is a non-blank documentTitle token, then titlePrefix (if given)
			// followed by RealDoctype, then "Inbound Document" when RealDoctype is missing or empty.
			// For example, prefix "Confirm - " and doctype "Swap" give "Confirm - Swap".
			if (documentTitle != null && documentTitle.trim().length() > 0)
			{
				title = documentTitle;
			}
			else
			{
				if (doctype == null) {
					doctype = "";
				}
				else
				{
					log.debug(">>> title = "+doctype);
				}
				if (doctype.equals(""))
				{
					title = "Inbound Document";
				}
				else
				{
					// A missing titlePrefix counts as empty, so doctype "Swap" alone gives the
					// title "Swap".
					title = (titlePrefix == null ? "" : titlePrefix) + doctype;
				}
			}
			log.debug(">>> title2 = "+title);

			// get resource from source prodinst
			ResourceLocal res = Util.getDocRes(piLocal.getDocmgrDoc());
			// The current version's bytes and extension are reused for the new document and for
			// the fallback file name.
			FileData fd = res.getFileVersion(res.getCurrentVersion(), false);

			// original file name
			String origname = (String) piLocal.getValue("Filename");
			log.debug(">>> origname = "+origname);
			// For example, title "Confirm - Swap" with extension "pdf" gives "Confirm - Swap.pdf".
			if (origname == null || origname.equals(""))
				origname = title + "." + fd.extension;
			log.debug(">>> origname2 = "+origname);

			// When DefaultDocSet is FALSE, the instance's current docmgr doc is kept as
			// LastDefaultDoc and the flag is set. Later default saves therefore do not overwrite
			// LastDefaultDoc, and a null flag changes nothing.
			boolean defaultDoc = false;
			String defaultStr = (String) tokens.get("default");
			if (defaultStr != null && defaultStr.equalsIgnoreCase("true"))
			{
				defaultDoc = true;
				Boolean defaultDocSet = (Boolean) realPiLocal.getValue("DefaultDocSet");
				if (defaultDocSet != null)
				{
					log.debug(">>> defDocSet = "+defaultDocSet.toString() );
					if (!defaultDocSet.booleanValue())
					{
						realPiLocal.setValue("LastDefaultDoc", realPiLocal.getDocmgrDoc());
						realPiLocal.setValue("DefaultDocSet", new Boolean(true));
					}
				}
				else log.debug(">>> defDocSet == null ");
			}
			// get real productinstance doctype
			String rpiDocType = (String) realPiLocal.getValue("DocType");
			// DocType on the real product instance is switched to the title for the save, then
			// restored.
			realPiLocal.setValue("DocType", title);
			log.debug(">>> isDefault = "+defaultDoc);
			Integer docid;
			// The exact "true" flag selects the six-argument saveDoc overload; any other value
			// uses the five-argument one.
			if (createNewVersion != null && createNewVersion.equals("true"))
				docid = realPiLocal.saveDoc(title, fd.data, origname, defaultDoc, false, false);
			else
				docid = realPiLocal.saveDoc(title, fd.data, origname, defaultDoc, false);

			// The new resource is locked only around the write, and the finally block releases the
			// lock even if putFullText throws.
			if (fulltxt != null && fulltxt.length() > 0)
			{
				ResourceLocal newres = Util.getDocRes(docid.intValue());
				newres.lockCurrentVersion();
				try {
					newres.putFullText(fulltxt.getBytes());
				} finally {
					newres.unlockCurrentVersion();
				}
				log.info("Added the full text to the document: resource id = "+newres.getId().intValue());
			}

			// DocType is restored only when it had a value before; a null original leaves the
			// title in place.
			if (rpiDocType != null)
				realPiLocal.setValue("DocType", rpiDocType);

			// The new document id is written back to the source instance as text, even if that
			// instance is deleted further down.
			piLocal.setValue("RealDocResId", docid.toString());

			///////////////////////////////
			// store full text and tag map
			//////////////////////////////
			String txtDocTitle = null;
			String txtDocFilename = null;
			// Runs only under the demo configuration and for non-FpML sources, ignoring case.
			// Titles build on each other here: with fulltxt present, "Swap" becomes "Swap - full
			// text", then "Swap - full text - tag file", then "Swap - full text - tag file - xml
			// file.xml".
			if (InboundConfig.getInstance().getDemoConfig() && !inboundSource.equalsIgnoreCase("fpml"))
			{
				// full text
				if (fulltxt != null)
				{
					title = title + " - full text";
					txtDocTitle = title;
					txtDocFilename = txtDocTitle + ".txt";
					realPiLocal.saveDoc (txtDocTitle, fulltxt.getBytes(), txtDocFilename, false, false);
				}

				// matched text

				txtDocTitle = title + " - tag file";
				txtDocFilename = txtDocTitle + ".txt";
				realPiLocal.saveDoc (txtDocTitle, matchedtxt.getBytes(), txtDocFilename, false, false);

				// tag map xml

				if (xmlTagMap != null && xmlTagMap.length() > 0)
				{
					txtDocTitle = txtDocTitle + " - xml file";
					txtDocFilename = txtDocTitle + ".xml";
					realPiLocal.saveDoc (txtDocTitle, xmlTagMap.getBytes(), txtDocFilename, false, false);
				}
			}
			// These flags are set only after the document saves above have succeeded.
			realPiLocal.setValue("InboundReceived", "true");
			realPiLocal.setValue("InboundSource", inboundSource);

			// delete the source folder of documents if flag is true
			if (deleteInboundDocs != null && deleteInboundDocs.equals("true"))
			{
				ResourceLocal sourceFolderLocal = Util.getDocRes(piLocal.getDocmgrFolder());
				java.util.ArrayList children = sourceFolderLocal.getChildrenLocal();
				int size = children.size();
				for (int i = 0; i < size; i++)
				{
					ResourceLocal child = (ResourceLocal) children.get(i);
					child.remove();
				}
				sourceFolderLocal.remove();
			}

			// delete the source product instance if flag is true
			if (deleteInboundPI != null && deleteInboundPI.equals("true"))
			{
				piLocal.remove();
			}

			rc = Boolean.TRUE;
		}
		catch (FinderException e)
		{
			setRollbackOnly();
			log.error("FinderException in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}
		catch (javax.ejb.EJBException e)
		{
			log.warn("EJBException in PublishConfirm2: "+e, e);
			throw new AuditRollbackException(e.getMessage());
		}
		catch(java.rmi.RemoteException e)
		{
			log.error("RemoteException in PublishConfirm2: "+e, e);
			throw new AuditRollbackException(e.getMessage());
		}
		catch (WorkflowException e)
		{
			setRollbackOnly();
			log.error("WorkflowException in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}
		catch (ResourceException e)
		{
			setRollbackOnly();
			log.error("ResourceException in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}
		catch (GenerationException e)
		{
			setRollbackOnly();
			log.error("GenerationException in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}
		catch (ValidationException e)
		{
			setRollbackOnly();
			log.error("ValidationException in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}
		catch (Exception e)
		{
			setRollbackOnly();
			log.error("Exception in PublishConfirm2: "+e, e);
			rc = Boolean.FALSE;
		}

		return rc;
	}

	/**
	 * Walks the activity's work list and fires the "outbound" event (object type 5) on the first
	 * workitem whose product instance has a CommonReferenceID equal to tradeNum, then returns. If
	 * nothing matches, it returns without acting. Any failure, including a null item or a null
	 * reference id, is logged at debug level and rethrown as a generic WorkflowException.
	 */
	private void moveTradeOutOfQueue(String tradeNum, String processName,
		String activityName, String username) throws WorkflowException
	{
		try {
			// get an instance of the WorkflowClient.
			WorkflowClientFactory clientFactory = new WorkflowClientFactory();
			WorkflowClient client = clientFactory.getClientHome().create();
			List workList = client.getWorkListForActivity(
				processName, activityName);

			// look at all the workitems in this workflows queue
			for (int i = 0; i < workList.size(); i++)
			{
				ActivityItem item = (ActivityItem) PortableRemoteObject.narrow
					(((Handle) workList.get(i)).getEJBObject(), ActivityItem.class);
				if (item == null)
					throw new WorkflowException ("WorkflowClient.getErrorListForActivity"+
						" returned null Activity Item");
				Workitem workitem = item.getWorkitem();
				WorkitemData wd = workitem.getData();

				// get associated ProductImpl to verify tradenum
				ProductInstanceLocalHome pih = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
				ProductInstanceLocal pi = pih.findByPrimaryKey(wd.getRemoteId());
				String tradenum = (String) pi.getValue("CommonReferenceID");
				Integer wfAssignId = workitem.getWorkitemId();
				// Only the first match is moved, because one trade is taken to belong to one
				// workitem.
				if ( tradenum.equals(tradeNum) )
				{
					// confirm the workitem has trade num. - workitem should only have
					// 1 tradenum associated with it

					// if the tradenum matches then move this workitem out by event
					// assumption is that there always will be 1 trade associated with 1 workitem
					ActivityItemPK ai_pk = new ActivityItemPK(activityName, wfAssignId, username, processName);
					ActivityItem ai = client.getActivityItem(ai_pk);
					String eventName = "outbound";
					int object_type = 5; // event
					ai.changeState(eventName, object_type);
					return;
				}
			}  // out loop

		}
		catch (Exception e)
		{
			log.debug("Exception in moveTradeOutOfQueue:  " + e.getMessage());
			throw new WorkflowException("Exception in moveTradeOutOfQueue");
		}

	}// END MOVETRADEOUTOFQUEUE METHOD



	//========================================================================
	//
	// Integer publishToConfirm2() {
	//
	//=========================================================================
	private Integer publishToConfirm2()
	{
		Integer confirmDocId = new Integer(-1);
		try {
			DocMgrFactory docMgr = DocMgrFactoryInternal.getInstance();
			SystemConfig sysConfig = docMgr.getSystemConfigHome().create();
			log.debug("Searching for folder: "+tradeFolderTitle);
			Resource parentFolder = (Resource)(((List) docMgr.getResourceHome().findFolderByTitle(tradeFolderTitle)).get(0));
			Resource confirm2 = docMgr.getResourceHome().createDocument(parentFolder.getId(), doctype+" - Returned");
			FileData fileData = docRes.getFileVersion(docRes.getCurrentVersion(), false);
			fileData.extension = "tif";
			confirm2.putFile(fileData);
			// The parent folder's entity type names which index slot holds the title; the string
			// is parsed to an int and used directly as an array index.
			String docTitleIdx = sysConfig.getEntityType(parentFolder.getData().getEntityType()).getDocTitleIndex();
			int titleIdx = Integer.parseInt(docTitleIdx);

			// Update document form data
			ResourceData confirm2Data = confirm2.getData();
			confirm2Data.getIndex()[titleIdx] = doctype+" - Returned";
			confirm2.setData(confirm2Data);
			confirmDocId = confirm2.getId();

			// Tag Map

			Resource tagMap = docMgr.getResourceHome().createDocument(parentFolder.getId(), doctype+" - TagMap");

			// OCR NV Pairs

			Resource ocrNVPairs = docMgr.getResourceHome().createDocument(parentFolder.getId(), doctype+" - OCR NV Pairs");

			// Full Text

			Resource fullText = docMgr.getResourceHome().createDocument(parentFolder.getId(), "Full Text Results");

			EntityType et = sysConfig.getEntityType(confirm2.getData().getEntityType());

			ResourceData tagMapData = tagMap.getData();
			ResourceData ocrNVPairsData = ocrNVPairs.getData();
			ResourceData fullTextData = fullText.getData();

			// For example, with a string title "Swap - Returned", the companions get "Swap -
			// Returned - TagMap", "Swap - Returned - ocr n/v pairs" and "Swap - Returned - ocr
			// full text". Every other slot is copied unchanged.
			for (int i = 0; i < confirm2Data.getIndex().length; i++)
			{
				// Copy the index values; a string title gets a different suffix for each copy.
				if (i == titleIdx)
				{
					if ((( String) (et.getIndexType().get(i)) ).equalsIgnoreCase("string"))
					{
						tagMapData.getIndex()[i] = confirm2Data.getIndex()[i] + " - TagMap";
						ocrNVPairsData.getIndex()[i] = confirm2Data.getIndex()[i] + " - ocr n/v pairs";
						fullTextData.getIndex()[i] = confirm2Data.getIndex()[i] + " - ocr full text";
					}
					else
					{
						tagMapData.getIndex()[i] = confirm2Data.getIndex()[i];
						ocrNVPairsData.getIndex()[i] = confirm2Data.getIndex()[i];
						fullTextData.getIndex()[i] = confirm2Data.getIndex()[i];
					}
				}
				else
				{
					tagMapData.getIndex()[i] = confirm2Data.getIndex()[i];
					ocrNVPairsData.getIndex()[i] = confirm2Data.getIndex()[i];
					fullTextData.getIndex()[i] = confirm2Data.getIndex()[i];
				}
			}
			// The companion field arrays must be at least as long as the confirm document's;
			// otherwise the copy throws and the method returns -1.
			for (int i = 0; i < confirm2Data.getFields().length; i++)
			{
				tagMapData.getFields()[i] = confirm2Data.getFields()[i];
				ocrNVPairsData.getFields()[i] = confirm2Data.getFields()[i];
				fullTextData.getFields()[i] = confirm2Data.getFields()[i];
			}

			tagMap.setData(tagMapData);
			ocrNVPairs.setData(ocrNVPairsData);
			fullText.setData(fullTextData);

			log.debug("publishToConfirm: Loading TagMap into xml");
			// Names and values are wrapped in CDATA, so markup characters in them are not escaped;
			// only the opening tag is followed by a newline.
			String tagMapXml = "<tag-map>\n";
			Enumeration tagEnum = this.tagMap.elements();
			while(tagEnum.hasMoreElements()) {
				NVPair nvp = (NVPair)tagEnum.nextElement();
				log.debug("publishToConfirm: adding nvpair to xml string");
				log.debug("publishToConfirm: name="+nvp.getName());
				log.debug("publishToConfirm: value={"+nvp.getValue()+"}"); 
				tagMapXml += "\t<tag>";
				tagMapXml += "\t\t<name><![CDATA["+nvp.getName()+"]]></name>";
				tagMapXml += "\t\t<value><![CDATA["+nvp.getValue()+"]]></value>";
				tagMapXml += "\t</tag>";
			}
			tagMapXml += "</tag-map>";
			log.debug("publishToConfirm: tagMapXml="+tagMapXml);
			FileData xmlFile = new FileData();
			xmlFile.data = tagMapXml.getBytes();
			xmlFile.extension = "xml";
			tagMap.putFile(xmlFile);
			tagMap.putFullText(tagMapXml.getBytes());
			tagMap.unlockCurrentVersion();

			FileData fpml = new FileData ();

			fpml.data = matchedtxt.getBytes();
			fpml.extension = "txt";
			ocrNVPairs.putFile(fpml);
			ocrNVPairs.putFullText(matchedtxt.getBytes());
			ocrNVPairs.unlockCurrentVersion();

			FileData fullTextFile = new FileData ();
			// fulltxt must be non-null here; a null value throws and the method returns -1.
			fullTextFile.data = fulltxt.getBytes();
			fullTextFile.extension = "txt";

			fullText.putFile(fullTextFile);
			fullText.putFullText(fulltxt.getBytes());
			fullText.unlockCurrentVersion();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			log.error("Exception in PublishConfirm2 Tool : in publishToConfirm()" + e.getMessage());
		}
		return confirmDocId;
	}

	//========================================================================
	//
	// void setRollbackOnly() {
	//
	//=========================================================================
	private void setRollbackOnly()
	{
		InitialContext ic = null;
		Monitor.MonitorStop ms = Monitor.start("PreIndexing.setRollbackOnly", "jtaXA");
		try
		{
			ic = new InitialContext();
			TransactionManager tm =
				(TransactionManager) ic.lookup("javax.transaction.TransactionManager");
			Transaction tx = tm.getTransaction();
			// With no active transaction, getTransaction yields null; the NullPointerException is
			// caught below and only logged.
			tx.setRollbackOnly();
		}
		catch (Exception e)
		{
			// fatal
			log.error("Cannot cancel transaction! RuntimeError (transaction will be rolledback later): "+e, e);
			return;
		}
		finally
		{
			// The finally block runs even after the early return, so the context is closed and the
			// monitor is stopped on every path.
			try {
				if (ic!=null) ic.close();
			} catch (NamingException e) {
				// non fatal
			}
			ms.stop();
		}
	}

}
