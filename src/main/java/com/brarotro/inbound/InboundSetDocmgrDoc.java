/*
 * Workflow tool that moves an inbound document from a temporary document-manager resource onto its
 * product instance. It finds the resource id in the instance's "DocResId" value, reads the current
 * version's bytes, and can optionally convert them to a standard TIFF. It then saves them on the
 * instance as "InboundDoc", points "DocResId" and the workitem property "resid" at the new
 * resource, and removes the temporary one. Expected failures return FALSE: the remote item is not
 * a product instance, the product is not "Inbound", the id, resource or data is missing, or most
 * checked exceptions occur. A RemoteException becomes an AuditRollbackException.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.apache.log4j.Category;

public class InboundSetDocmgrDoc implements WorkflowClassTool {
  private static Category log = Category.getInstance(InboundSetDocmgrDoc.class);

	private InboundSetDocmgrDoc() {

	}

	/**
	 * Returns a new instance on each call. The tool keeps no state between runs.
	 */
	public static InboundSetDocmgrDoc getInstance() {
		return new InboundSetDocmgrDoc();
	}

	public Boolean runTool(ActivityItemLocal item, Map commandLine)

		throws AuditRollbackException {

    try {
       log.debug("Getting ActivityItem");
      WorkitemLocal workitem = item.getWorkitemLocal();
      WorkitemData data = workitem.getData();
      // The workitem's property map, changed below and then written back through setProperties and
      // setData.
      HashMap properties = data.getProperties();
      log.debug(data.getRemoteType() + "." + data.getRemoteId());

      //
      //Find the product instance
      log.debug("Getting Remote PI");
      ProductInstanceLocal pi;
      String crid;
      try {
        pi = (ProductInstanceLocal) workitem.getRemoteItem();
        crid = pi.getCommonRefId();
      }
      catch (ClassCastException e) {
        log.error("RemoteItem is not PI: " + e.getMessage(), e);
        return Boolean.FALSE;
      }
      log.debug("inboundCrid=" + crid);

      //
      //Get the product definition
      ProductDefinition prodDef = ProductFactory.getProductDef(pi.getProductType());
      //
      // prodDef has been found, verify it's name
      if (!prodDef.getShortName().equals("Inbound")) {
         log.warn("InboundSetDocmgrDoc Requested for non-Inbound ProductInstance, ActivityItem=" + item.getPrimaryKey());
         return Boolean.FALSE;
      }
      log.debug("ProdDef=" + prodDef.getShortName());
      
      // get the resource
      Integer resId = (Integer) pi.getValue("DocResId");
      if(resId==null) {
        log.warn("InboundSetDocmgrDoc cannot find DocResId in ProductInstance: " + data.getWorkitemId() + "=" + data.getRemoteType() + "." + data.getRemoteId());
        return Boolean.FALSE;
      }
      log.info("^^^^^^^^^^^^^     DocResId from Product Instance = " + resId.toString());
      DocMgrFactory fact = DocMgrFactoryInternal.getInstance();
      Resource res = fact.getResourceHome().findByPrimaryKey(resId);
      if(res==null) {
       log.warn("InboundSetDocmgrDoc cannot find DocRes: " + resId + " from ProductInstance: " + data.getWorkitemId() + "=" + data.getRemoteType() + "." + data.getRemoteId());
       return Boolean.FALSE;
      }

      // get data
      res.getData();
      // Reads the file of the resource's current version only.
      FileData fdata = res.getFileVersion(res.getCurrentVersion(), false);
      if(fdata==null) {
        log.warn("InboundSetDocmgrDoc cannot get FileData for DocRes: " + resId + " from ProductInstance: " + data.getWorkitemId() + "=" + data.getRemoteType() + "." + data.getRemoteId());
        return Boolean.FALSE;
      }
         
      String setStandardTiff = (String) commandLine.get("setStandardTiff");
      // Only the literal string "true" enables the conversion. Without it the bytes are saved
      // unchanged, and an IOException raised here ends in the IOException handler below.
      if (setStandardTiff != null && setStandardTiff.equals("true")) {
        log.debug("Setting standard TIFF for inbound document: " + resId);
        fdata.data = TiffImage.getStandardScritturaTiff(fdata.data);
      }

      // docmgr _has_ the input doc now, let's save a copy to the product instance for
      // real use by the users and delete the temp doc in docmgr.
      Integer newResId = pi.saveDoc("InboundDoc", fdata.data, (String)pi.getValue("Filename"), true, false);

      pi.setValue("DocResId", newResId.toString());
      
      // fill in the prop bag
      properties.put("resid", newResId);
      data.setProperties(properties);
      workitem.setData(data);
      //
      // Try to remove the original docmgr resource
      try {
        // The temporary resource is removed only after the copy has been saved. If removal fails,
        // the failure is only logged and the tool still returns TRUE.
        if (newResId != null)
          res.remove();
      } catch (RemoveException ex) {
        //Not too important, log it and continue
        log.warn("Cannot remove temporary document resource: " + resId + " for ProdInst " + pi.getPrimaryKey());
      }
      
      return Boolean.TRUE;
    }
    catch (EJBException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    }
    catch (RemoteException e) {
      log.warn(e.getMessage(), e);
      // Unlike the other handlers, this one signals a rollback to the workflow caller instead of
      // returning FALSE.
      throw new AuditRollbackException("rollback");
    }
    catch (WorkflowException e) {
      log.error(e.getMessage(), e);
      return Boolean.FALSE;
    }
    catch(ResourceException e) {
      log.error(e.getMessage(), e);
      return Boolean.FALSE;
    }
    catch(FinderException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    }
    catch (GenerationException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    }
    catch (ValidationException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    }
    catch (IOException e) {
      // Any IOException is logged as a TIFF conversion failure.
      log.error("Exception converting TIFF to a Scrittura Standard TIFF: " + e);
      return Boolean.FALSE;
    }
	}

}
