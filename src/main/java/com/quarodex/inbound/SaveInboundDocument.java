package com.quarodex.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceHome;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.EntityType;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.io.FileUtil;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Workflow tool that moves an inbound image and its OCR text into DocMgr resources owned by the
 * product instance. Their ids are recorded as DocResId and xmlDocResId.
 */
public class SaveInboundDocument implements WorkflowClassTool {
	/** Log4j logger for this class */
	static Category log = Category.getInstance(SaveInboundDocument.class.getName());
	
	/**
	 * Public method to create an instance of this class.
	 * @return a {@link SaveInboundDocument} instance.
	 */	
	public static SaveInboundDocument getInstance() {
		return new SaveInboundDocument();
	}

	/**
	 * Hook for processing workitems in a long-running transaction environment.
	 * @param activityItemLocal The current {@link ActivityItemLocal}
	 * @param props A map of key/value pairs provided to this pluggable class
	 * @return TRUE if successful and FALSE otherwise.
	 * @exception AuditRollbackException in case of non-recoverable errors.
	 * @see WorkflowClassTool#runTool(ActivityItemLocal, Map)
	 */
	@SuppressWarnings("unchecked")
	public Boolean runTool(ActivityItemLocal activityItemLocal, Map props) throws AuditRollbackException {
		// This is read outside the try, so a failure here leaves runTool without reaching the
		// rollback handlers below.
		String strSRC = InboundConfig.getInstance().getInboundFolder();
		
		try {
			WorkitemData workitemData = activityItemLocal.getWorkitemLocal().getData();
			workitemData.getProperties();
			ProductInstanceLocalHome productInstanceLocalHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
			ProductInstanceLocal productInstanceLocal = productInstanceLocalHome.findByPrimaryKey(workitemData.getRemoteId());
			
			// Having the paths to the inbound image and the corresponding text file use them to create
			// two DocMgr Resources.  Put the index values in DocResId and XMLDocResId for the
			// ProductInstance
			Map inboundData = productInstanceLocal.getValueStringMap();
			String strImageID = (String)inboundData.get("ImageID");
			String strImageOCRTextID = (String)inboundData.get("ImageOCRTextID");

			log.debug("strImageID: "+strImageID);
			log.debug("strImageOCRTextID: "+strImageOCRTextID);

			// A non-blank ImageID means both documents are already standalone DocMgr resources;
			// otherwise they are read as files from the inbound folder. A non-numeric id throws
			// NumberFormatException, which ends in the generic handler: rollback-only and FALSE.
			if ((strImageID!=null) && (strImageID.trim().length()>0)) {
				// In this environment the inbound document and its OCR Xml data has already
				// been added to the DocMgr.
				Integer resId = new Integer(strImageID);
				Integer docResId = null;

				
				DocMgrFactory docMgrFactory = DocMgrFactoryInternal.getInstance();
				ResourceHome resourceHome = docMgrFactory.getResourceHome();
				Resource resource = resourceHome.findByPrimaryKey(resId);						  
			    // Only the bytes of the resource's current version are copied.
			    FileData fileData = resource.getFileVersion(resource.getCurrentVersion(), false); 

			    String strImageFileName = (String)inboundData.get("ImageFilename");
				// The standalone resource is removed only after saveDoc returns an id, so the
				// image is not dropped without a copy on the product instance.
				docResId = productInstanceLocal.saveDoc("InboundImage", fileData.data, strImageFileName, true, false);
				if (docResId!=null) {
					resource.remove();
				    productInstanceLocal.setValue("DocResId",docResId);
				}
			    
				// The OCR text is optional here. When ImageOCRTextID is blank, only the image is
				// moved.
				if ((strImageOCRTextID!=null) && (strImageOCRTextID.trim().length()>0)) {		// The Document was OCR'd
					resId = new Integer(strImageOCRTextID);
					resource = resourceHome.findByPrimaryKey(resId);						  
				    fileData = resource.getFileVersion(resource.getCurrentVersion(), false); 
				    
				    String strOcrTextFileName = (String)inboundData.get("ImageOCRTextFilename");
		 			docResId = productInstanceLocal.saveDoc("InboundImageText", fileData.data, strOcrTextFileName, false, false);
					if (docResId!=null) {
						resource.remove();
						productInstanceLocal.setValue("xmlDocResId", docResId.toString());
					}
				}
			    

			} else {	// In this environment we must get the inbound document and OCR data,
				// read the bytes and create a DocMgr Resource.

				String strImageFileName = (String)inboundData.get("ImageFilename");
			    // Paths are the folder, '/', then the file name; folder "/in" and "a.tif" give
			    // "/in/a.tif". A read failure goes to the IOException handler, which marks
			    // rollback and returns FALSE.
			    byte[] imageBytes = FileUtil.readFully(strSRC+'/'+strImageFileName);
				
				// This branch stores DocResId as a String, while the branch above stores the
				// Integer.
				Integer docResId = productInstanceLocal.saveDoc("inboundImage", imageBytes, strImageFileName, true, false);
				productInstanceLocal.setValue("DocResId",docResId.toString());
				log.debug("Setting DocResId to "+docResId.toString());
					
				String strImageText = (String)inboundData.get("ImageTextFilename");			
				// If the text file cannot be read, the image has already been saved; the run
				// relies on the rollback set in the IOException handler.
				byte[] textBytes = FileUtil.readFully(strSRC+'/'+strImageText);

				
				
				ResourceLocal resourceLocal = null;
				Integer folderResId = productInstanceLocal.getDocmgrFolder();
				
				// The OCR text becomes a document created directly in the instance's DocMgr folder
				// instead of going through saveDoc.
				resourceLocal = DocMgrFactoryInternal.getInstance().getLocalHome().createDocument(folderResId, "InboundImageText");
				FileData fileData = new FileData();
				fileData.setData(textBytes);
				fileData.setExtension("xml");
				resourceLocal.putFile(fileData);
				
		        EntityType entityType = DocMgrFactoryInternal.getInstance().getSystemConfigHome().create().getEntityType(resourceLocal.getEntityType());
		        ResourceData resourceData = resourceLocal.getData();
		        // Index slots come from the entity type as numeric strings. Slot 0 and both title
		        // slots get the same label. A non-numeric slot throws NumberFormatException.
		        String[] indexValues = resourceData.getIndex();
		        indexValues[0] = "InboundImageText";
		        indexValues[Integer.parseInt(entityType.getTitleIndex())] = "InboundImageText";
		        indexValues[Integer.parseInt(entityType.getDocTitleIndex())] = "InboundImageText";
		        resourceData.setIndex(indexValues);
		        resourceLocal.setData(resourceData);
				
				productInstanceLocal.setValue("xmlDocResId", resourceLocal.getId().toString());
				log.debug("Setting XMLDocResId to "+resourceLocal.getId().toString());
				
				// Source files are deleted only after both resources exist. File.delete returns
				// false instead of throwing, so a failed delete leaves the files and still returns
				// TRUE.
				new File(strSRC+"/"+strImageFileName).delete();
				new File(strSRC+"/"+strImageText).delete();
			}
			
		} catch (EJBException e) {
			// EJB failures become AuditRollbackException for the workflow engine. Other failures
			// only mark the transaction and return FALSE.
			log.warn("Rollback in SaveInboundDocument: " + e, e);
			throw new AuditRollbackException("Rollback in SaveInboundDocument: " + e);
		} catch (IOException e) {
			setRollbackOnly();
			log.error("IOException in SaveInboundDocument: " + e.getMessage(),e);
			return Boolean.FALSE;
		} catch (Exception e) {
			setRollbackOnly();
			log.error("Exception in SaveInboundDocument: " + e.getMessage(),e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Marks the current JTA transaction rollback-only. Errors, including the NullPointerException
	 * when no transaction is active, are logged and not thrown.
	 */
	private void setRollbackOnly()  {
	    InitialContext ctx = null;
	    Monitor.MonitorStop monitorStop = Monitor.start("SaveInboundDocument.setRollbackOnly","jtaXA");
	    try {
	        ctx = new InitialContext();

	        // Lookup the transaction manager
	        TransactionManager transactionManager = (TransactionManager) ctx.lookup("javax.transaction.TransactionManager");
	        
	        // Set the transaction to rollback only - will occur in long-running tx context
	        transactionManager.getTransaction().setRollbackOnly();
	        
	    } catch (Exception e) {
	        log.error("Cannot cancel transaction! RuntimeError (transaction will be rolledback later): " + e, e);
	    } finally {
			try {
				// The context is closed and the timer stopped even when the lookup fails.
				if (ctx!=null) ctx.close();
			} catch (NamingException ne) {
				// ignore
			}
			monitorStop.stop(); // monitor the method
	    }
	  }	
}
