/*
 * Workflow tool that links a product instance, found by the workitem's remote id, to a common
 * reference id and marks it "Manual" in "MatchStatus". runTool keeps an existing
 * "RealCommonReferenceID" or, when that is empty, derives one from the ticked "IndexingCheckbox"
 * entries against the workitem's "CRIDMap" property. A candidate id is written only if a lookup by
 * that id returns without throwing. runTool2 instead reaches the activity through a remote handle
 * and copies the instance's reference id and "doctype" into the workitem's properties.
 */
package com.brarotro.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

public class SetPropBag
  implements WorkflowClassTool
{
  private static Category log = Category.getInstance(SetPropBag.class);

  private SetPropBag()
  {
  }

  /**
   * Each call builds a new instance, and the private constructor leaves this as the only way to
   * get one.
   */
  public static SetPropBag getInstance()
  {
    return new SetPropBag();
  }

  public Boolean runTool(ActivityItemLocal activityItem, Map parms)
    throws AuditRollbackException
  {
    Boolean retValue = new Boolean("false");
    try {
      WorkitemData data = activityItem.getWorkitemLocal().getData();
      HashMap props = data.getProperties();
      ProductInstanceLocalHome pilHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
      ProductInstanceLocal pil = pilHome.findByPrimaryKey(data.getRemoteId());
      log.debug("######### here");
      String realCommonRefId = (String)pil.getValue("RealCommonReferenceID");
      if ((realCommonRefId != null) && (realCommonRefId.length() != 0)) {
        log.debug("######### here2");
        try {
          // The lookup's result is discarded and serves only as a check: if it throws, the empty
          // catch skips the status change.
          pilHome.findByCommonRefId(realCommonRefId);

          pil.setValue("MatchStatus", "Manual");
          retValue = Boolean.TRUE;
        } catch (Exception e) {
        }
      } else {
        HashMap cridMap = (HashMap)props.get("CRIDMap");
        ArrayList selectedCrids = new ArrayList();
        Object indexingCheckboxObj = pil.getValue("IndexingCheckbox");
        Object[] arVar = null;
        if (indexingCheckboxObj != null) {
          arVar = (Object[])indexingCheckboxObj;

          log.debug("######### arVar.length = " + arVar.length);

          // The first and last checkbox positions are skipped, so an array of length 5 inspects x
          // = 1, 2, 3, and a case-insensitive "true" at x = 2 selects the CRIDMap entry reached
          // second in iteration (ctr 1).
          for (int x = 1; x < arVar.length - 1; x++) {
            log.debug("######### arVar[x].toString() = " + arVar[x]);
            if ((arVar[x] != null) && (arVar[x].toString().equalsIgnoreCase("true"))) {
              // the checkbox at position x selects the (x - 1)th CRIDMap entry
              int ctr = 0;
              for (Iterator it = cridMap.entrySet().iterator(); it.hasNext(); ctr++) {
                log.debug(
                  "### iterating through CRIDMap");
                Map.Entry entry = (Map.Entry)it.next();
                if (x - 1 == ctr) {
                  String key = (String)entry.getKey();
                  log.debug("#########");
                  log.debug("#########  adding crid : " + key);
                  log.debug("#########");

                  selectedCrids.add(key);
                }
              }

            }

          }

          log.debug("###### selectedCrids.size() = " + selectedCrids.size());
          String tradeRefNum;
          // Only exactly one ticked entry yields a reference id; zero or several leave the
          // instance unchanged.
          if (selectedCrids.size() == 1) {
            tradeRefNum = (String)selectedCrids.get(0);
            log.debug(">>>>>>>> tradeRefNum = " + tradeRefNum);

            if ((tradeRefNum != null) && (tradeRefNum.length() != 0)) {
                    log.debug("######### here11");
              try {
                pilHome.findByCommonRefId(tradeRefNum);

                pil.setValue("RealCommonReferenceID", tradeRefNum);
                log.debug(">>>>> Setting MatchStatus to Manual");

                pil.setValue("MatchStatus", "Manual");

                retValue = Boolean.TRUE;
              } catch (Exception e) {
              }
            }
          }
        }
      }

      // Reached whenever nothing escaped to the outer catch, so the result is true whichever
      // branch ran, including the swallowed lookup failures.
      retValue = Boolean.TRUE;
    } catch (Exception ee)
    {
      log.error("Exception in runTool : " + ee.getMessage());

      retValue = Boolean.FALSE;
    }

    return retValue;
  }

  public Boolean runTool2(Handle handle, Map parms)
    throws AuditRollbackException
  {
    Boolean retValue = new Boolean("false");

    try {
      log.debug("Getting ActivityItem");
      ActivityItem ai = (ActivityItem)PortableRemoteObject.narrow(
        handle.getEJBObject(), ActivityItem.class);

      Workitem item = ai.getWorkitem();
      WorkitemData data = null;
      HashMap props = null;
      ProductInstanceLocal pil = null;
      try {
        data = item.getData();
        props = data.getProperties();
        pil = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(
          data.getRemoteId());
      }
      catch (ObjectNotFoundException onfe) {
        // A missing product instance clears the workitem's remote link and returns false; other
        // FinderException types skip this and reach the outer catch.
        item.attachRemoteHandle(null, null);
        log.warn("Error getting handle (not found): " + 
          onfe.getMessage(), onfe);
        return Boolean.FALSE;
      }
      String realCommonRefId = (String)pil.getValue("RealCommonReferenceID");
      String doctype = (String)pil.getValue("doctype");

      // Both values must be non-null; empty strings pass this check.
      if ((realCommonRefId == null) || 
        (doctype == null)) {
        log.error("crid and doctype must be set in the property bag");
        retValue = Boolean.FALSE;
      } else {
        props.put("crid", realCommonRefId);
        props.put("doctype", doctype);

        // The changed map is set back on the data and the data on the workitem so the workitem
        // holds the new "crid" and "doctype" entries.
        data.setProperties(props);

        item.setData(data);

        retValue = Boolean.TRUE;
      }
    }
    catch (EJBException ejbe)
    {
      log.error(ejbe.getMessage());
      retValue = Boolean.FALSE;
    }
    catch (RemoteException remx) {
      log.warn(remx.getMessage(), remx);
      // Remote failures are the only case rethrown, as AuditRollbackException, rather than turned
      // into false.
      throw new AuditRollbackException("rollback");
    }
    catch (FinderException fe) {
      log.error(fe.getMessage());
      retValue = Boolean.FALSE;
    }
    catch (WorkflowException wfe) {
      log.error(wfe.getMessage());
      retValue = Boolean.FALSE;
    }

    return retValue;
  }
}
