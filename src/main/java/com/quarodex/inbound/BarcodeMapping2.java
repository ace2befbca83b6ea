/*
 * Workflow step that scans the OCR descriptor of an inbound document page by page for a stub or
 * confirmation barcode, and records what it finds on the product instance. runTool loads the
 * product instance by the workitem's remote id and resets BarcodeLength to "0". For "Inbound"
 * products with a non-blank xmlDocResId, it then gets the descriptor through Util. On each page
 * that has barcodes, the stub pair is tried before the confirmation triple, and the first hit ends
 * the scan. EJB errors become an audit rollback and descriptor errors are ignored; any other
 * exception marks the JTA transaction rollback-only and returns FALSE.
 */
package com.quarodex.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;
import com.quarodex.inbound.descriptor.DocumentDescriptor;
import com.quarodex.inbound.descriptor.DocumentDescriptorException;
import com.quarodex.inbound.descriptor.PageDescriptor;

import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;

/**
 * Custom code for the BarcodeMapping activity.
 * It finds and maps the stub or the confirmation barcodes.
 */

public class BarcodeMapping2 implements WorkflowClassTool
{
    static Category log = Category.getInstance(BarcodeMapping2.class.getName());
    
    private int resId = -1;
    String monitor = "";

    /**
     * Factory accessor, returns a new instance
     * @return BarcodeMapping2
     */
    public static BarcodeMapping2 getInstance() { return new BarcodeMapping2(); }

        
    /**
     * Custom barcoding
     */
    public Boolean runTool(ActivityItemLocal activityIn, Map parameters) throws AuditRollbackException 
    {
        // The result is TRUE whether or not a barcode is found, so later steps learn the outcome
        // only from BarcodeLength, which ends as "0", "2" or "3".
        log.debug("In custom BarcodeMapping2.");
        try {
           WorkitemLocal workitem = activityIn.getWorkitemLocal();
           WorkitemData wid = workitem.getData();

           ProductInstanceLocalHome pioHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
           ProductInstanceLocal pio = pioHome.findByPrimaryKey(wid.getRemoteId());

           // Reset before any lookup so that a document with no usable barcode, or a non-inbound
           // product, ends with BarcodeLength "0" rather than a value from an earlier run;
           // Barcode0 to Barcode2 are not cleared here.
           pio.setValue("BarcodeLength", "0");

           String prod_type = pio.getProductType();
           log.debug("Product type=" +prod_type);
                      
           // The comparison ignores case, so "inbound" or "INBOUND" also qualify; any other
           // product type skips the scan and falls through to return TRUE.
           boolean isInbound = prod_type.equalsIgnoreCase("Inbound");
           String xmlDocResId = (String)pio.getValue("xmlDocResId");
           log.debug("BarcodeMapping2 xmlDocResId: " + xmlDocResId);
           if (isInbound && xmlDocResId!=null && xmlDocResId.trim().length()>0) {
               // The id is trimmed before parsing, so " 42 " parses as 42; a non-numeric id throws
               // NumberFormatException, which lands in the general handler and rolls the
               // transaction back.
               Integer xmlDocResId2 = new Integer(xmlDocResId.trim());
               log.debug("xmlDocResId=" +xmlDocResId2);
               
               DocumentDescriptor doc = Util.getImageText(Util.getDocRes(xmlDocResId2));
               for (int j = 0; j < doc.numberOfPages(); j++) {
                   // Pages without barcodes are skipped before any parsing, so an empty page never
                   // reaches the stub or confirm checks.
                   int cnt = doc.getPage(j).numberOfBarcodes();
                   if (cnt == 0)
                     continue;
                   
                   PageDescriptor pageDescriptor = doc.getPage(j);
                   // Logs every raw barcode on the page at debug level, in list order, before any
                   // interpretation.
                   ListIterator barcodeItr = pageDescriptor.getBarcodes().listIterator();
                   while( barcodeItr.hasNext() ) {
                       String str = (String)barcodeItr.next();
                        log.debug("Page "+j+" barcode:" + str);
                   }
                   cnt = pageDescriptor.numberOfBarcodes();
                   if( cnt > 0 ){  //assume there are barcodes for stub page
                      String doccode = "";
                      String idcode = "";
                      // Util.getStubBarcode derives a candidate from the page's barcode list, and
                      // it is accepted only when it has exactly two elements and the first is
                      // "ID". For example, ["ID", "12345"] stores Barcode0 "ID", Barcode1 "12345"
                      // and BarcodeLength "2".
                      Vector vector = Util.getStubBarcode(pageDescriptor.getBarcodes());
                      if( !vector.isEmpty() && vector.size()==2 ) {
                          doccode = (String)vector.elementAt(0);
                          idcode = (String)vector.elementAt(1);
                          if( doccode.equals("ID") ) {
                              pio.setValue("BarcodeLength", "2");
                              pio.setValue("Barcode0", doccode);
                              pio.setValue("Barcode1", idcode);
                              log.debug("Found stub barcode: " +doccode+ " " +idcode);
                              // Returning here stops the scan, so later pages and this page's
                              // confirm check are never examined.
                              return Boolean.TRUE;
                          }
                      }
                      // Reached only when the stub check fails on this page. A confirm result must
                      // have three elements starting with "DC"; they are stored in order as
                      // Barcode0 to Barcode2, with BarcodeLength "3".
                      vector = Util.getConfirmBarcode(doc.getPage(j).getBarcodes());
                      if( !vector.isEmpty() && vector.size()==3 ) {
                          doccode = (String)vector.elementAt(0);
                          String confirmcode = (String)vector.elementAt(1);
                          idcode = (String)vector.elementAt(2);
                          if( doccode.equals("DC") ) {
                              pio.setValue("BarcodeLength", "3");
                              pio.setValue("Barcode0", doccode);
                              pio.setValue("Barcode1", confirmcode);
                              pio.setValue("Barcode2", idcode);
                              log.debug("Found confirm barcode: " +doccode+ " " +confirmcode+ " " + idcode);
                              return Boolean.TRUE;
                          }
                      }
                   }
               }
            }
            // Reached when no page produced an accepted stub or confirm barcode, or when the
            // product was skipped.
            return Boolean.TRUE;
        } catch( EJBException ejb ) { 
            // EJB failures are logged and rethrown as AuditRollbackException; only the exception's
            // text is carried into the new message, not the exception itself.
            log.warn("Rollback in BarcodeMapping2: " + ejb, ejb);
            throw new AuditRollbackException("Rollback in BarcodeMapping2: " + ejb);
        } catch( DocumentDescriptorException dde ) {
            // An unreadable descriptor is logged and the step still succeeds, keeping whatever
            // BarcodeLength was already set, normally "0".
            log.warn("DocumentDescriptorException in BarcodeMapping2: " + dde, dde);
            return Boolean.TRUE;
        } catch( Exception e ) { 
            // The transaction is marked rollback-only before logging, so the product instance
            // changes made so far, including the BarcodeLength reset, are undone when the
            // transaction ends.
            setRollbackOnly();
            e.printStackTrace();
            log.error("Exception in BarcodeMapping2: " +e, e);
            return Boolean.FALSE;
        }
    }

    /**
     * Looks up the JTA TransactionManager by its JNDI name and marks the current transaction
     * rollback-only. Any failure is only logged, so the caller always goes on to its own return
     * value.
     */
    private void setRollbackOnly() {
        Monitor.MonitorStop ms = Monitor.start("BarcodeMapping2.setRollbackOnly", "jtaXA");
        InitialContext ictx = null;
        try {
            ictx = new InitialContext();
            TransactionManager trxmgr = (TransactionManager)ictx.lookup("javax.transaction.TransactionManager");
            Transaction transaction = trxmgr.getTransaction();
            transaction.setRollbackOnly();
        } catch( Exception excep ) {
            log.error("Cannot cancel transaction! RuntimeError (transaction will be rolledback later): " + excep, excep);
        } finally {
            try {
                if (ictx!=null) ictx.close();
            } catch( NamingException ne ) {}
            ms.stop();
        }
    }
}
