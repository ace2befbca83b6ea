/*
 * Copies the current file of a workitem's product instance document into a new version of a stub
 * document, then records an audit entry. The stub's resource id is read from the Barcode1
 * property. runTool resolves both ids into fields before calling publishToStub, which needs them
 * set. Any failure, including a bad barcode, makes runTool return FALSE.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.util.Map;

import org.apache.log4j.Category;

public class PublishStub implements WorkflowClassTool {
    static Category log = Category.getInstance(PublishStub.class.getName());
    /**
     * Source resource id, set by runTool from the product instance before publishToStub looks it
     * up.
     */
    private int resId = -1;   
    /**
     * Stub resource id parsed from Barcode1; stays -1 if parsing fails, and in that case the run
     * stops first.
     */
    private int stubId = -1;
    private ResourceLocal docRes;
    private TiffImage tiff;
    
    public PublishStub() {}        	
    
    public static PublishStub getInstance (){ 
        return new PublishStub();
    }
    
    public Boolean runTool(ActivityItemLocal ai, Map parms   
                          ) throws AuditRollbackException {
        
        try{            
            WorkitemLocal item = ai.getWorkitemLocal();
            WorkitemData wData = item.getData();
            
            ProductInstanceLocalHome pil = 
            IpiScritturaFactoryUtil.getFactory().
                getProductInstanceLocalHome();
            
            ProductInstanceLocal pi = pil.findByPrimaryKey(wData.getRemoteId());
            
            try{
                // Barcode1 must hold a decimal integer; null or non-numeric text ends the run with
                // FALSE before any document is touched.
                stubId = Integer.parseInt((String)pi.getValue("Barcode1"));
            }catch(Exception e){
                log.error(e.getMessage());
                log.error("Cannot retrieve/convert value of property Barcode1 from prodinst "+pi.getPrimaryKey());
                return Boolean.FALSE;
            }
            
            log.debug("PublishStub.runTool: getting docRes");
            resId = pi.getDocmgrDoc();
            docRes = Util.getDocRes(resId);   
            
            log.debug("PublishStub.runTool: calling publishToStub");
            // Relies on resId and stubId set above. publishToStub logs and rethrows its own
            // failures, so runTool returns FALSE when the copy or the audit fails.
            publishToStub();
        }
        catch (Exception e) {
            log.error("Exception in PublishStub.runTool : " + e.getMessage());
            e.printStackTrace();
            return Boolean.FALSE;
        }
    	
        return Boolean.TRUE;
    }
    
    private void publishToStub() throws Exception {
        try {            
            
            DocMgrFactory fac = DocMgrFactoryInternal.getInstance();
            fac.getSystemConfigHome().create();
            
            Resource source = fac.getResourceHome().findByPrimaryKey(new Integer(resId));
            Resource stub = fac.getResourceHome().findByPrimaryKey(new Integer(stubId));


            // The source is locked only while its current version is read, and the finally
            // releases it even if the read fails.
            source.lockCurrentVersion();
            FileData docData;
            try {
                docData = source.getFileVersion(source.getCurrentVersion(),false);
            } finally {
                source.unlockCurrentVersion();
            }

            // A new stub version is added and then filled with the copied file under the stub's
            // own lock; the finally always releases it.
            stub.lockCurrentVersion();
            try {
                stub.addNewVersion();
                stub.putFile(docData);
            } finally {
                stub.unlockCurrentVersion();
            }

            // Audit entry keyed by the stub's resource id with refType RESID, e.g. id 42 with
            // first index value "ABC" gives action "Updated stub for: 42, ABC".
            AuditData audit = new AuditData();
            audit.action = "Updated stub for: "+stub.getId()+", "+stub.getIndex(0);
            audit.actionType = "auto";
            audit.activity = "updatestub";
            audit.refId = stub.getId();
            audit.refType = "RESID";
            audit.user = "PublishStub";
            AuditTool.getHome().insert(audit);
            
        }
        catch (Exception e) {
            log.error("PublishStub.publishToStub " + e.getMessage());
            throw e;
        }
    }

}
