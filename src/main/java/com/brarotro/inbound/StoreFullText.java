/*
 * Workflow tool that extracts text from every page of a TIFF document resource and stores it as
 * that resource's full text. runTool first checks that the workitem's product instance exists,
 * takes the resource id from the "resid" property, and reads the current file version. Only for
 * TIFF files does it join the page text and write it under a version lock. EJB and remote errors
 * are rethrown, and other failures end as false.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;

import org.apache.log4j.Category;

public class StoreFullText
  implements WorkflowClassTool
{
  static Category log = Category.getInstance(StoreFullText.class.getName());
  /**
   * Per-instance state: fulltxt starts empty and each page's text is appended to it.
   */
  private int resId = -1;
  private String fulltxt = "";

  public static StoreFullText getInstance() {
    return new StoreFullText();
  }

  public Boolean runTool(ActivityItemLocal activityItem, Map parms) throws AuditRollbackException
  {
    Boolean retValue = Boolean.FALSE;
    try {
      WorkitemData data = activityItem.getWorkitemLocal().getData();
      HashMap props = data.getProperties();

      // The result is discarded; a FinderException here ends the run with false before any
      // resource is touched.
      IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(data.getRemoteId());

      // When "resid" is absent this is null, and the intValue call below throws, which the final
      // catch logs, leaving false.
      Integer tempRes = (Integer)props.get("resid");
      // With "fulltxt" present, the text is only copied into the field; no resource is read or
      // written.
      if (props.containsKey("fulltxt")) {
        this.fulltxt = ((String)props.get("fulltxt"));
      } else {
        this.resId = tempRes.intValue();
        ResourceLocal resloc = Util.getDocRes(this.resId);

        FileData doc = resloc.getFileVersion(resloc.getCurrentVersion(), 
          false);

        TiffImage img = new TiffImage();
        // Either the extension or the MIME type ending in "tif" or "tiff" qualifies, so a MIME
        // type of "image/tiff" counts as a TIFF.
        if ((!doc.extension.endsWith("tif")) && (!doc.extension.endsWith("tiff")) && (!doc.mimeType.endsWith("tif")) && (!doc.mimeType.endsWith("tiff"))) {
          log.info(">>>>> doc IS NOT a tif, not storing full text");
        } else {
          img.ReadTiff(doc.data);

          for (int i = 0; i < img.pages.size(); i++) {
            this.fulltxt = this.fulltxt.concat(img.getText(i));
          }

          if ((this.fulltxt != null) && (this.fulltxt.length() > 0)) {
            resloc.lockCurrentVersion();
            try {
              // The finally block releases the version lock even when this write throws.
              resloc.putFullText(this.fulltxt.getBytes());
            } finally {
              resloc.unlockCurrentVersion();
            }
            log.info(">>>>> stored the full text");
          } else {
            log.info("no full text found for this tif");
          }

        }

      }

      retValue = Boolean.TRUE;
    }
    catch (FinderException fe) {
      log.debug(fe.getMessage());
    }
    catch (EJBException ejbe)
    {
      throw new AuditRollbackException(ejbe.getMessage());
    }
    catch (RemoteException remx)
    {
      throw new AuditRollbackException(remx.getMessage());
    }
    catch (WorkflowException we)
    {
      log.error("Exception in runTool : " + we.getMessage());
      we.printStackTrace();

      retValue = Boolean.FALSE;
    } catch (ResourceException re) {
      log.debug(re.getMessage());
    } catch (GenerationException ge) {
      log.debug(ge.getMessage());
    } catch (ValidationException ve) {
      log.debug(ve.getMessage());
    } catch (Exception e) {
      log.debug(e.getMessage());
    }

    return retValue;
  }

}
