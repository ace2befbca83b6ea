package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;

import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * Rotates the product instance's "InboundDoc" TIFF by the "degrees" tool parameter and stores the
 * result as a new version.
 */
public class InboundTiffRotater implements WorkflowClassTool {

  static Category log = Category.getInstance(InboundTiffRotater.class);

  public static final String INBOUND_DOC_TITLE = "InboundDoc";

  private InboundTiffRotater() {

  }

  /**
   * Gets an instance of the tiff rotater to be used when rotating a Tiff
   * 
   * @return instance of this class
   */
  public static InboundTiffRotater getInstance() {
    return new InboundTiffRotater();
  }

  /**
   * Rotates a tiff for an implied Scrittura product instance. The "degrees"
   * parameter should contain the number of degrees to rotate the Image.
   * 
   * @param item
   *          activity item whose product instance holds the tiff
   * @param commandLine
   *          tool parameters, including "degrees"
   * 
   * @return true if tiff could be rotated, false if rotation caused a problem.
   * 
   * @throws AuditRollbackException
   *           if system fault occurs
   */
  public Boolean runTool(ActivityItemLocal item, Map commandLine)

  throws AuditRollbackException {

    // Declared outside the try so the NumberFormatException log can print it. At that point it is
    // still 0, since the parse is what failed.
    int degrees = 0;

    try {

      ProductInstanceLocal pi = (ProductInstanceLocal) item
          .getWorkitemLocal().getRemoteItem();
      // Only the first resource found is used. If the collection is empty, the tool returns FALSE.
      Collection resColl = DocMgrFactoryInternal.getInstance().getLocalHome()
          .findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(),
              2, INBOUND_DOC_TITLE);

      // A missing "degrees" entry passes null to parseInt, which throws NumberFormatException and
      // ends the tool with FALSE.
      degrees = Integer.parseInt((String) commandLine.get("degrees"));

      if (resColl.size() == 0) {
        throw new Exception("Unable to rotate Tiff, source not found: "
            + INBOUND_DOC_TITLE + " for PI: " + pi.getCommonRefId());
      }
      ResourceLocal tiffRes = (ResourceLocal) resColl.iterator().next();

      log.debug("Attempting to rotate inbound document: "
          + tiffRes.getId());

      FileData fileData = tiffRes.getFileVersion(tiffRes
          .getCurrentVersion(), false);

      // Rotates the bytes of the current version first, so a failed rotation leaves the resource
      // as it was.
      fileData.data = TiffImage.rotateTiff(fileData.data, degrees);

      // Make one new version to hold the rotated image
      tiffRes.lockCurrentVersion();
      try {
        // The rotated image goes into a fresh version, so the earlier version keeps the unrotated
        // image.
        tiffRes.addNewVersion();
        tiffRes.putFile(fileData);
      } finally {
        tiffRes.unlockCurrentVersion();
      }

      return Boolean.TRUE;

    } catch (EJBException e) {

      // EJB failures request a rollback. Every other exception returns FALSE.
      throw new AuditRollbackException("Rollback in InboundTiffRotater: " + e);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      log
          .error("NumberFormatException in InbountTiffRotater. Invalid degrees attribute: "
              + degrees + ". Exception info: " + e);

      return Boolean.FALSE;
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Exception in InboundTiffRotater: " + e);
      return Boolean.FALSE;
    }
  }
}
