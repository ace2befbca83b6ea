/*
 * Workflow tool that runs the same document-to-properties steps as Matching.runTool, but with no
 * fallbacks. It reads the product instance's TIFF, stores the joined page text as "fulltxt",
 * writes the text to a temp file, and stores the matched text, tag maps and internal-name map. Any
 * failure in reading, extraction, file creation or matching skips the remaining steps and returns
 * FALSE, although the full text may already have been written to the workitem.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.log4j.Configurator;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;

public class MatchingCheck implements WorkflowClassTool {

   static Category log = Category.getInstance(MatchingCheck.class.getName());

   //
   // member
   private int resId;
   private String matchedtxt;

   //
   // fulltext fields
   private HashMap matchDict;

   public MatchingCheck() {
      // Stays -1 until runTool sets it from the product instance.
      resId = -1;
      matchedtxt = "";
      Configurator.setLog();
   }
   public static MatchingCheck getInstance() {

      return new MatchingCheck();
   }
   public Boolean runTool(ActivityItemLocal item, Map commandLine)

      throws AuditRollbackException {

      try {
         WorkitemLocal workitem = item.getWorkitemLocal();
         WorkitemData data = workitem.getData();
         HashMap properties = data.getProperties();

         IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();

         ProductInstanceLocal prod = (ProductInstanceLocal) workitem.getRemoteItem();


         //
         // get the document resource id from the product instance
         resId = prod.getDocmgrDoc();

         // Reads the current version of the product instance's document resource.
         ResourceLocal res = Util.getDocRes(resId);
         FileData docFileData = res.getFileVersion(res.getCurrentVersion(), false);

         TiffImage t = new TiffImage();
         t.ReadTiff(docFileData.data);

         //
         // fulltxt tag
         String fullTxt = "";
         // An exception on any page ends the run with FALSE instead of falling back to empty text.
         for (int i = 0; i < t.pages.size(); i++) {
            fullTxt = fullTxt.concat(t.getText(i));
         }
         properties.put("fulltxt", fullTxt);


         //
         // save the full text to the workitem
         data.setProperties(properties);
         // Written back before matching, so a later failure returns FALSE with "fulltxt" already
         // set.
         workitem.setData(data);

         //
         // set up the full text filename
         //
         String fullTextFilePath = null;
         log.debug("Creating temp file for full text");
         // There is no catch here, so a failure to create the file ends the run with FALSE.
         fullTextFilePath = Util.makeFullTextFile(t, Integer.toString(resId));
         log.debug("Created temp fulltext file: " + fullTextFilePath);


         //
         // set-up full text matching
         //
         matchDict = Util.loadMatchingDictionary();


         //
         // perform full-text matching
         String matchedTxt = null;
         log.debug("Performing matching against full text");
         // Always runs, because reaching this line means a temp file path exists. A null result is
         // replaced by the default message.
         matchedTxt = Util.doMatching(fullTextFilePath, matchDict);
         log.debug("Finished matching against full text");

         log.debug("Adding matchedtxt to property bag");
         if(matchedTxt == null)
           matchedTxt = "No matched Name/Value pairs were found in this document.";
         properties.put("matchedtxt", matchedTxt);

         //
         // create the TagMap tag for the JSPs
         log.debug("Building tagmap");
         // Built from the same temp file and dictionary as the matching step.
         Vector tagMap = Util.buildTagMap(fullTextFilePath, matchDict);
         properties.put("TagMap", tagMap);

         //
         // create the XMLTagMap tag for the JSPs
         log.debug("Building xmltagmap");
         String xmlTagMap = Util.buildTagMap2(fullTextFilePath, matchDict);
         properties.put("XMLTagMap", xmlTagMap);

         //
         // add the internal name value maps to the propertybag
         log.debug("Adding internalName/value pairs to propbag");
         // Derived from the XML tag map string built just above, so the two must be built in this
         // order.
         properties.put("internalNamesMap", Util.buildInternalNameValueMap(xmlTagMap));

         data.setProperties(properties);
         // Final write-back with every matching result.
         workitem.setData(data);

      }
      catch (Exception e) {
         log.error("Exception in runTool : " + e.getMessage());
         return Boolean.FALSE;
      }
      // Reached only when every step above has completed without an exception.
      return Boolean.TRUE;
   }//end run tool
}
