/*
 * Workflow step that ties an inbound document to an existing case, first by the confirmation
 * barcode and then by a reference id from the full-text tag map. runTool loads the product
 * instance by the workitem's remote id and reads BarcodeLength and Barcode0 to Barcode2. A
 * three-part "DC" barcode whose case lookup succeeds sets RealCommonReferenceID, RealDoctype and
 * MatchStatus "Barcode". Otherwise the TagMap vector is searched for the first
 * RealCommonReferenceID pair, and if that case exists, MatchStatus becomes "FullText". Both match
 * paths and the no-match case return TRUE.
 */
package com.quarodex.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Custom code for the Matching2 activity.
 * Tries first to locate the case by the confirm barcode, then by the
 * RealCommonReferenceID found in the full text tag map.
 */

public class Matching2 implements WorkflowClassTool
{
    static Category log = Category.getInstance(Matching2.class.getName());
    
    private int resId = -1;
    private String matchedtxt = "";
    private HashMap matchDict;

    /**
     * Configures log4j from log4j.config on every construction, replacing the root appenders, with
     * SingletonLogConfig as the fallback.
     */
    public Matching2() { 
       try {
          ConfigFileTool cft = new ConfigFileTool();
          String log4jstr = cft.getConfigFile("log4j.config");
          Properties log4jprops = new Properties();
          log4jprops.load(new ByteArrayInputStream( log4jstr.getBytes() ));
          log.getRoot().removeAllAppenders();
          PropertyConfigurator.configure(log4jprops);
       } catch(Exception e) {
          SingletonLogConfig.getInstance();
          log.info("Matching: No >>log4j.config<< config file found, using basic log4j.configuration");
       }
    }
    

    /**
     * Factory accessor, returns a new instance
     * @return Matching2
     */
    public static Matching2 getInstance() { return new Matching2(); }

        
    /**
     * Matches first against the confirm barcode (mapped during barcode mapping), else looks
     * in the tagmap for a RealCommonReferenceID and tries to find the case with that.
     */
    public Boolean runTool(ActivityItemLocal activityIn, Map parameters) throws AuditRollbackException 
    {
        try {
           WorkitemLocal workitem = activityIn.getWorkitemLocal();
           WorkitemData wid = workitem.getData();
           HashMap hmWid = wid.getProperties();

           ProductInstanceLocalHome pioHome = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
           ProductInstanceLocal pio = pioHome.findByPrimaryKey(wid.getRemoteId());

           // All four values are read before the test, so BarcodeLength must be present on the
           // product instance.
           int barcodeLength = ((Integer)pio.getValue("BarcodeLength")).intValue();
           String barcode0 = (String)pio.getValue("Barcode0");
           String barcode1 = (String)pio.getValue("Barcode1");
           String barcode2 = (String)pio.getValue("Barcode2");


            // if it has a good DC barcode, check that the case exists and record the match
            if( barcodeLength==3 && barcode0.equals("DC") && barcode1.length()>0 ) {
                //now check db for the case by its common reference id
                try {
                   // A successful findByCommonRefId serves as the existence check, and its result
                   // is discarded. Barcode1 holds the middle element of the confirm triple and
                   // Barcode2 the last. Any exception here, including EJBException, is swallowed
                   // by the inner catch.
                   pioHome.findByCommonRefId(barcode1);
                   pio.setValue("RealCommonReferenceID", barcode1);
                   pio.setValue("RealDoctype", barcode2);
                   pio.setValue("MatchStatus", "Barcode");
                   return Boolean.TRUE;
                } catch( Exception fe) { }  //else fall back to full text matching
            }

            // A workitem without a TagMap is treated as having an empty one, so the full-text path
            // finds no reference id.
            Vector tm = null;
            if( hmWid.containsKey("TagMap") ) {
               tm = (Vector)hmWid.get("TagMap"); 
            } else {
               tm = new Vector();
            }
            
            String case_refid = null;
            for( int i=0; i<tm.size(); i++ ) {
               NVPair nvp = (NVPair)tm.get(i);
               if( nvp.getName().equals("RealCommonReferenceID") ) {
                  // Only the first space-separated token of the value is kept. For example,
                  // "R-1001 extra" gives case_refid "R-1001".
                  Vector vecRefid = Util.split(nvp.getValue(), " ");
                  case_refid = (String)vecRefid.elementAt(0);
                  // The id is stored before the case is checked, so it stays set even when no
                  // matching case exists.
                  pio.setValue("RealCommonReferenceID", case_refid);
                  break;  //found a value, exit now
               }
            }
            
            // case_refid stays null when no pair is named RealCommonReferenceID.
            if( case_refid != null ) {
                try {
                   // If this lookup fails, MatchStatus is left unchanged and the method still
                   // returns TRUE.
                   pioHome.findByCommonRefId(case_refid);
                   pio.setValue("MatchStatus", "FullText");
                   return Boolean.TRUE;
                } catch (Exception fe) { }
            }
            return Boolean.TRUE;
        } catch( EJBException ejb ) { 
            log.warn("Rollback in Matching2: " + ejb, ejb);
            // Only EJB failures outside the inner lookups reach this handler; those inside are
            // swallowed by their own catch blocks.
            throw new AuditRollbackException("Rollback in Matching2: " + ejb);
        } catch( Exception e ) { 
            // Marks the transaction rollback-only and reports FALSE.
            setRollbackOnly();
            log.error("Exception in Matching2: " +e.getMessage(), e);
            return Boolean.FALSE;
        }
    }

    /**
     * Looks up the JTA TransactionManager by JNDI name and marks the current transaction
     * rollback-only; failures are only logged, and the context and timer are always closed.
     */
    private void setRollbackOnly() 
    {
        Monitor.MonitorStop ms = Monitor.start("Matching2.setRollbackOnly", "jtaXA");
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
