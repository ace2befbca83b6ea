/*
 * A workflow tool step that copies a product instance's document image into a separate stub
 * document, whose id is read from the instance's Barcode1 value. runTool sets resId, stubId and
 * docRes before calling publishToStub, which reads those fields, so that call order is required.
 * publishToStub then writes an audit record. A bad Barcode1 returns FALSE without touching the
 * transaction, an EJBException becomes AuditRollbackException, and other failures mark the
 * transaction rollback-only and return FALSE.
 */
package com.quarodex.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/* 
Description:	WF Tool class - copies the document image to the stub
		document whose id is stored in Barcode1
*/

public class PublishStub implements WorkflowClassTool
{
	private int resId = -1;
	/**
	 * Holds the stub resource id parsed from Barcode1; -1 until runTool sets it.
	 */
	private int stubId = -1;
	private ResourceLocal docRes;
	private TiffImage tiff;

	static Category log = Category.getInstance(PublishStub.class.getName());

	public PublishStub()
	{

	}
	public static PublishStub getInstance()
	{
		return new PublishStub();
	}

	public Boolean runTool(ActivityItemLocal activityItem, Map tokens) throws AuditRollbackException
	{

		Boolean rc = new Boolean("false");
		try {

			WorkitemData workitemData = activityItem.getWorkitemLocal().getData();
			ProductInstanceLocalHome pih = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
			ProductInstanceLocal pi = pih.findByPrimaryKey(workitemData.getRemoteId());

			// get barcode1 for stub doc id
			try
			{
				// For example, "1042" gives stub 1042; a null or non-numeric value is logged and
				// FALSE is returned before any write.
				stubId = Integer.parseInt((String) pi.getValue("Barcode1") );
			}
			catch (Exception e)
			{
				log.error(e.getMessage());
				log.error("Cannot retrieve/convert value of property Barcode1 from prodinst " + pi.getPrimaryKey() );
				return Boolean.FALSE;
			}

			// get resource from source prodinst
			log.debug("PublishStub.runTool: getting docRes");
			// resId must be set before publishToStub, which looks the source resource up again by
			// this id.
			resId = pi.getDocmgrDoc().intValue();
			docRes = Util.getDocRes(resId);
			log.debug("PublishStub.runTool: calling publishToStub");
			// publishToStub logs and rethrows its own exceptions, so they reach the handlers here.
			publishToStub();
			rc = Boolean.TRUE;
		}
		catch (javax.ejb.EJBException e)
		{
			log.warn("Rollback in PublishStub: "+e, e);
			throw new AuditRollbackException("Rollback in PublishStub: "+e);
		}
		catch (Exception e)
		{
			setRollbackOnly();
			log.error("Exception in PublishStub.runTool : " + e.getMessage(), e);
			rc = Boolean.FALSE;
		}

		return rc;
	}

	//========================================================================
	//
	// void publishToStub() {
	//
	//=========================================================================
	private void publishToStub() throws Exception
	{
		try {
			DocMgrFactory docMgr = DocMgrFactoryInternal.getInstance();
			docMgr.getSystemConfigHome().create();
			com.brarotro.docmgr.remote.Resource confirmDoc = docMgr.getResourceHome().findByPrimaryKey(new Integer(resId));
			com.brarotro.docmgr.remote.Resource stubDoc = docMgr.getResourceHome().findByPrimaryKey(new Integer(stubId));

			// add a file version, and copy image resource to stub

			confirmDoc.lockCurrentVersion();
			FileData fileData;
			try {
				fileData =  confirmDoc.getFileVersion(confirmDoc.getCurrentVersion(), false);
			} finally {
				confirmDoc.unlockCurrentVersion();
			}

			// The copied image is put after addNewVersion, and the stub stays locked until the
			// write is done or fails.
			stubDoc.lockCurrentVersion();
			try {
				stubDoc.addNewVersion();
				stubDoc.putFile(fileData);
			} finally {
				stubDoc.unlockCurrentVersion();
			}

			// write audit data
			AuditData auditData = new AuditData();
			auditData.action = "Updated stub for: "+stubDoc.getId()+", "
					+ stubDoc.getIndex(0);
			auditData.actionType = "auto";
			auditData.activity = "updatestub";
			auditData.refId = stubDoc.getId().intValue();
			auditData.refType = "RESID";
			auditData.user = "PublishStub";
			AuditTool.getHome().insert(auditData);

		}
		catch (Exception e)
		{
			log.error("PublishStub.publishToStub " + e.getMessage());
			throw e;
		}
	}

	//========================================================================
	//
	// void setRollbackOnly() {
	//
	//=========================================================================
	private void setRollbackOnly()
	{
		InitialContext ic = null;
		Monitor.MonitorStop ms = Monitor.start("PublishStub.setRollbackOnly", "jtaXA");
		try
		{
			ic = new InitialContext();
			TransactionManager tm =
				(TransactionManager) ic.lookup("javax.transaction.TransactionManager");
			Transaction tx = tm.getTransaction();
			tx.setRollbackOnly();
		}
		catch (Exception e)
		{
			log.error("Cannot cancel transaction! RuntimeError (transaction will "
				+ "be rolledback later): "+e, e);
			return;
		}
		finally
		{
			try
			{
				if (ic!=null)
					ic.close();
			}
			catch (NamingException e) {
				// non fatal
			}
			ms.stop();
		}
	}
}
