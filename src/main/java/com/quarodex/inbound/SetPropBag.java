package com.quarodex.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.perf.Monitor;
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
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Workflow tool that matches an inbound document by common reference id, using either a manually
 * entered id or the single ticked CRIDMap entry. It also copies crid and doctype into the workitem
 * property bag.
 */
public class SetPropBag implements WorkflowClassTool {
  /** Log4j logger for this class */
  private static Category log = Category.getInstance(SetPropBag.class);

  /**
   * Default constructor.
   */
  private SetPropBag() {
  }

  /**
   * Public method to create an instance of this class.
   * @return a {@link SetPropBag} instance.
   */
  public static SetPropBag getInstance() {
    return new SetPropBag();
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

    try {
      WorkitemData workitemData = activityItemLocal.getWorkitemLocal().getData();
      
      HashMap propertyBag = workitemData.getProperties();
      ProductInstanceLocalHome productInstanceLocalHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
      ProductInstanceLocal productInstanceLocal = productInstanceLocalHome.findByPrimaryKey(workitemData.getRemoteId());

	  log.debug("######### here");
      
    // if already manually assigned use that to find the match
	String crId1 = (String) productInstanceLocal.getValue("RealCommonReferenceID");
    // A non-empty RealCommonReferenceID was entered by hand. MatchStatus becomes Manual only if
    // findByCommonRefId finds it. A failed lookup is swallowed, and the tool still returns TRUE
    // without changing the status.
    if (crId1!=null && crId1.length()!=0) {
   	  log.debug("######### here2");
    	try {
    		productInstanceLocalHome.findByCommonRefId(crId1);
        productInstanceLocal.setValue("MatchStatus", "Manual");
        return Boolean.TRUE;
    	}
    	catch (Exception e) {
    		// no match for this reference
    	}
    } else {
      
      HashMap map = (HashMap) propertyBag.get("CRIDMap");
      ArrayList checkedCRIDsList = new ArrayList();
      
      // IndexingCheckbox must be an Object[]. Any other type throws ClassCastException, which
      // marks rollback and returns FALSE.
      Object obj = productInstanceLocal.getValue("IndexingCheckbox");
      if (obj!=null) {
         Object arVar[] = (Object[])obj;
	  log.debug("######### arVar.length = " + arVar.length);
    	  // Only positions 1 to length-2 are read. Checkbox x pairs with reference x-1 of CRIDMap's
    	  // KEYS list, as PreIndexing ranks them; a ticked checkbox 2 selects the reference where i
    	  // is 1. A null CRIDMap throws NullPointerException once any box is ticked.
    	  for (int x=1; x<arVar.length-1; x++ ) {    		  
		  log.debug("######### arVar[x].toString() = " + arVar[x]);
    		  if (arVar[x]!=null && arVar[x].toString().equalsIgnoreCase("true")){
    			  int i = 0;
    			  for (Object in : (ArrayList) map.get("KEYS")) {
				  log.debug("### iterating through CRIDMap");
    			     if (x-1 == i) {

                		String crid = (String) in;
				log.debug("#########");
            			log.debug("#########  adding crid : " + crid);
				log.debug("#########");
				checkedCRIDsList.add(crid);
			     }
			     i++;				  
    			  }
          }
       }      	  
    	  
          log.debug("###### selectedCrids.size() = " + checkedCRIDsList.size());
          // Exactly one ticked id is required. Zero or several leave the instance unmatched and
          // still return TRUE.
          if (checkedCRIDsList.size()==1) {
        	 String tradeRefNum = (String)checkedCRIDsList.get(0);		
		     log.debug(">>>>>>>> tradeRefNum = " + tradeRefNum);
    	  	if (tradeRefNum!=null && tradeRefNum.length()!=0) {
		       log.debug("######### here11");
		        try {
		          // The id is copied to RealCommonReferenceID only when a product instance with
		          // that common reference exists.
		          productInstanceLocalHome.findByCommonRefId(tradeRefNum);
		          // we're done ... ImageRef found
		          productInstanceLocal.setValue("RealCommonReferenceID", tradeRefNum);
			      log.debug(">>>>> Setting MatchStatus to Manual");
		          productInstanceLocal.setValue("MatchStatus", "Manual");
		          return Boolean.TRUE;
		        } catch (Exception e) {
		          // no match for this reference
		        }		           	  
        	 
          }
        }      
      }    
    }
      
    } catch (EJBException e) {
      log.warn("Rollback in SetPropBag: " + e, e);
      throw new AuditRollbackException("Rollback in SetPropBag: " + e);
    } catch (Exception e) {
      setRollbackOnly();
      log.error("Exception in SetPropBag: " + e.getMessage(), e);
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  /**
   * Hook for processing workitems in a short-running transaction environment.
   * @param handle The {@link Handle} for the {@link  ActivityItem}
   * @param props A map of key/value pairs provided to this pluggable class
   * @return Boolean TRUE if successful and FALSE otherwise.
   * @exception AuditRollbackException in case of non-recoverable errors.
   * @see WorkflowClassTool#runTool2(Handle, Map)
   */
  @SuppressWarnings("unchecked")
public Boolean runTool2(Handle handle, Map props) throws AuditRollbackException {
    // Short-transaction variant. It reaches the workitem through its remote handle and copies
    // RealCommonReferenceID and doctype into the property bag.
    try {
      ActivityItem activityItem = null;
      Workitem workitem = null;

      log.debug("Getting ActivityItem");
      // A remote EJB reference must be narrowed before it can be cast under RMI-IIOP.
      activityItem = (ActivityItem) PortableRemoteObject.narrow(handle.getEJBObject(), ActivityItem.class);
      workitem = activityItem.getWorkitem();

      WorkitemData workitemData = null;
      HashMap propertyBag = null;
      ProductInstanceLocal productInstanceLocal = null;
      try {
        workitemData = workitem.getData();
        propertyBag = workitemData.getProperties();
        ProductInstanceLocalHome productInstanceLocalHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
        productInstanceLocal = productInstanceLocalHome.findByPrimaryKey(workitemData.getRemoteId());

      } catch (ObjectNotFoundException onfe) {
        // When the product instance is not found, the workitem's remote handle is cleared with
        // null arguments and FALSE is returned.
        workitem.attachRemoteHandle(null, null);
        log.warn("Error getting handle (not found): " + onfe.getMessage(), onfe);
        return Boolean.FALSE;
      }

      String crid = (String) productInstanceLocal.getValue("RealCommonReferenceID");
      String doctype = (String) productInstanceLocal.getValue("doctype");
      // Both values must be non-null; empty strings pass.
      if (crid == null || doctype==null) {
        log.error("crid and doctype must be set in the property bag");
        return Boolean.FALSE;
      }

      propertyBag.put("crid", crid);
      propertyBag.put("doctype", doctype);
      // The bag is set back on the data, and the data on the workitem. A RemoteException here
      // raises AuditRollbackException.
      workitemData.setProperties(propertyBag);
      workitem.setData(workitemData);

    } catch (EJBException e) {
      // In this variant only RemoteException rolls back. EJB, finder and workflow errors just log
      // and return FALSE.
      log.error(e.getMessage());
      return Boolean.FALSE;
    } catch (RemoteException e) {
      log.warn(e.getMessage(), e);
      throw new AuditRollbackException("rollback");
    } catch (FinderException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    } catch (WorkflowException e) {
      log.error(e.getMessage());
      return Boolean.FALSE;
    }

    return Boolean.TRUE;
  }

  /**
   * Marks the current JTA transaction rollback-only. Failures are logged, and the context and
   * timer are always released.
   */
  private void setRollbackOnly()  {
    InitialContext ctx = null;
    Monitor.MonitorStop monitorStop = Monitor.start("SetPropBag.setRollbackOnly","jtaXA");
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
			if (ctx!=null) ctx.close();
		} catch (NamingException ne) {
			// ignore
		}
		monitorStop.stop(); // monitor the method
    }
  }
  
}
