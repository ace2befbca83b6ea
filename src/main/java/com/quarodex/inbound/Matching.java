/*
 * Workflow step that turns a document's OCR descriptor into matching results stored in the
 * workitem's property map. runTool takes the product instance from the workitem, loads the
 * descriptor named by xmlDocResId, and saves the full text of all pages. It writes that text to a
 * temp file and runs Util's matching against the dictionary. It then builds a tag map of
 * name/value pairs, stores it as TagMap, XMLTagMap and internalNamesMap, and writes the properties
 * back. Each construction reconfigures log4j; unexpected exceptions mark the JTA transaction
 * rollback-only.
 */
package com.quarodex.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;
import com.quarodex.inbound.descriptor.DocumentDescriptor;
import com.quarodex.inbound.descriptor.DocumentDescriptorException;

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
 * Custom code for the Matching activity.
 * Performs full text matching against the matching dictionary.
 */

public class Matching implements WorkflowClassTool
{
    static Category log = Category.getInstance(Matching.class.getName());
    
    /**
     * Set on each run from the product instance's docmgr document id and used to name the
     * full-text temp file.
     */
    private int resId = -1;
    private String matchedtxt = "";
    /**
     * Reloaded from Util on every run that reaches matching, then used both for the match result
     * and for the tag map.
     */
    private HashMap matchDict;

    public Matching()
    {
       try
       {
          ConfigFileTool cft = new ConfigFileTool();
          String log4jstr = cft.getConfigFile("log4j.config");
          Properties log4jprops = new Properties();
          log4jprops.load(new ByteArrayInputStream(log4jstr.getBytes()));
          // Runs on every construction, and getInstance constructs a new object on each call, so
          // the root appenders are removed and reapplied each time.
          log.getRoot().removeAllAppenders();
          PropertyConfigurator.configure(log4jprops);
       }
       catch(Exception e)
       {
          SingletonLogConfig.getInstance();
          log.info("Matching: No >>log4j.config<< config file found, using basic log4j.configuration");
       }
    }
    

    /**
     * Factory accessor, returns a new instance
     * @return Matching
     */
    public static Matching getInstance() { return new Matching(); }

        
    /**
     * Matches and extracts data from Translated/OCR'd full text
     */
    public Boolean runTool(ActivityItemLocal activityIn, Map parameters) throws AuditRollbackException 
    {
        try {
           WorkitemLocal workitem = activityIn.getWorkitemLocal();
           WorkitemData wid = workitem.getData();
           // Changes to this map reach the workitem only when setProperties and setData are called
           // further down.
           HashMap hmWid = wid.getProperties();

           IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
           ProductInstanceLocal pio = (ProductInstanceLocal)workitem.getRemoteItem();
           log.debug("PublishStub.runTool: getting docRes");
           
           // Only the blank check trims; the value is parsed as is, so it must be a bare integer.
           // Surrounding spaces or letters throw NumberFormatException into the general handler.
           String xmlDocResId = (String)pio.getValue("xmlDocResId");
           log.debug("Matching xmlDocResId: " + xmlDocResId);
           if (xmlDocResId!=null && xmlDocResId.trim().length()>0) {
               Integer xmlDocResId2 = new Integer(xmlDocResId);
               log.debug("xmlDocResId=" +xmlDocResId2);
               
               DocumentDescriptor doc = Util.getImageText(Util.getDocRes(xmlDocResId2));
               
               resId = pio.getDocmgrDoc();
               String fullText = "";
               try {
                  // The full text is written to the workitem straight away, so it is kept even
                  // when a later step in this block throws DocumentDescriptorException.
                  fullText = doc.getFullTextFromAllPages();
                  hmWid.put("fulltxt", fullText);
                  wid.setProperties(hmWid); 
                  workitem.setData(wid);

                  log.debug("Creating temp file for full text");
                  // The temp file is named using resId; both doMatching and buildTagMap read from
                  // this file.
                  String tempFilename = Util.makeFullTextFile(fullText, Integer.toString(resId));
                  log.debug("Created temp fulltext file: " +tempFilename);

                  matchDict = Util.loadMatchingDictionary();
                  log.debug("Performing matching against full text");
                  String matchResult = Util.doMatching(tempFilename, matchDict) ;
                  log.debug("Finished matching against full text");
                  log.debug("Adding matchedtxt to property bag");
                  // A null result is replaced by a fixed message, so matchedtxt is always a
                  // non-null string.
                  if( matchResult == null )
                     matchResult = "No matched Name/Value pairs were found in this document.";
                  hmWid.put("matchedtxt", matchResult);
                  
                  log.debug("Building tagmap");
                  // Stored under TagMap as a Vector of NVPair; Matching2 reads this same key to
                  // find RealCommonReferenceID.
                  Vector tm = Util.buildTagMap(tempFilename, matchDict);
                  hmWid.put("TagMap", tm);                 
                  
                  HashMap tagmap = new HashMap();
                  // If a name occurs more than once, the later pair overwrites the earlier one.
                  // For example, [A=1, A=2] leaves A mapped to 2 in the map passed to
                  // buildTagMap2.
                  for( int i=0; i<tm.size(); i++ ) {
                     NVPair nvp = (NVPair)tm.get(i);
                     tagmap.put(nvp.getName(), nvp.getValue());
                  }
                  log.debug("Building xmltagmap");
                  String xmltagmap = Util.buildTagMap2(tagmap);
                  hmWid.put("XMLTagMap", xmltagmap);
                  
                  log.debug("Adding internalName/value pairs to propbag");
                  // Built from the XML string rather than from the tag map, so it depends on what
                  // buildTagMap2 produced.
                  HashMap iNVMap = Util.buildInternalNameValueMap(xmltagmap);           
                  hmWid.put("internalNamesMap", iNVMap);
                  // This second write saves matchedtxt, TagMap, XMLTagMap and internalNamesMap
                  // together.
                  wid.setProperties(hmWid); 
                  workitem.setData(wid);
                                           
               } catch( DocumentDescriptorException dde2 ) {
                  // unreadable document, just skip
                  log.warn("DocumentDescriptorException in Matching: " + dde2, dde2);
               }
            }
            // TRUE is also returned when xmlDocResId is missing or blank, with no properties
            // changed.
            return Boolean.TRUE;
        } catch( EJBException ejb ) { 
            log.warn("Rollback in Matching: " + ejb, ejb);
            throw new AuditRollbackException("Rollback in Matching: " + ejb);
        } catch( DocumentDescriptorException dde ) {
            // Catches descriptor failures from getDocRes and getImageText, which happen outside
            // the inner try.
            log.warn("DocumentDescriptorException in Matching: " + dde, dde);
            return Boolean.TRUE;
        } catch( Exception e ) { 
            // Marks the transaction rollback-only, then reports FALSE to the workflow.
            setRollbackOnly();
            log.error("Exception in Matching: " +e.getMessage(), e);
            return Boolean.FALSE;
        }
    }

    /**
     * Marks the current JTA transaction rollback-only through a JNDI lookup; failures are only
     * logged, and the context and timer are closed in finally.
     */
    private void setRollbackOnly() 
    {
        Monitor.MonitorStop ms = Monitor.start("Matching.setRollbackOnly", "jtaXA");
        InitialContext ictx = null;
        try {
            ictx = new InitialContext();
            TransactionManager trxmgr=(TransactionManager)ictx.lookup("javax.transaction.TransactionManager");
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
