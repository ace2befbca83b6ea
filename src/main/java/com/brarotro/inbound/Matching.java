/*
 * Workflow tool that reads the product instance's TIFF document and fills the workitem's property
 * bag with matching results. It joins the OCR text of every page into "fulltxt" and writes the
 * text to a temp file. It matches that file against the loaded dictionary to get "matchedtxt",
 * "TagMap", "XMLTagMap" and "internalNamesMap". If text extraction or file creation fails, it
 * falls back to empty text and a null path, so the matching steps are skipped and defaults are
 * stored. Any other exception returns FALSE rather than requesting a rollback. The properties are
 * written back twice, after the full text and again at the end.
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

public class Matching implements WorkflowClassTool {

   static Category log = Category.getInstance(Matching.class.getName());

   //
   // member
   private int resId;
   private String matchedtxt;

   //
   // fulltext fields
   private HashMap matchDict;

   public Matching() {
      // Stays -1 until runTool reads the id from the product instance.
      resId = -1;
      matchedtxt = "";
      // Runs the log set-up on every construction, which happens on each getInstance call.
      Configurator.setLog();
   }
   public static Matching getInstance() {

      return new Matching();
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
         log.debug("PublishStub.runTool: getting docRes");
         // This id locates the document resource and also names the temp full-text file.
         resId = prod.getDocmgrDoc();

         ResourceLocal res = Util.getDocRes(resId);
         FileData docFileData = res.getFileVersion(res.getCurrentVersion(), false);

         TiffImage t = new TiffImage();
         t.ReadTiff(docFileData.data);

         //
         // fulltxt tag
         String fullTxt = "";
         // A failure on any page throws away the text already gathered and leaves "fulltxt" empty.
         try {
           for (int i = 0; i < t.pages.size(); i++) {
             fullTxt = fullTxt.concat(t.getText(i));
           }
         }
         catch(Exception e) {
           fullTxt = "";
           log.warn("Could not find XML and OCR tag in TIFF while getting fulltxt: " + e);
         }
         properties.put("fulltxt", fullTxt);


         //
         // save the full text to the workitem
         data.setProperties(properties);
         // Sets the full text on the workitem before the matching steps run; those steps may still
         // throw afterwards.
         workitem.setData(data);

         //
         // set up the full text filename
         //
         String fullTextFilePath = null;
         log.debug("Creating temp file for full text");
         try {
           // The file name is keyed on the resource id as a decimal string, for example "42".
           fullTextFilePath = Util.makeFullTextFile(t, Integer.toString(this.resId));
         }
         catch (Exception e) {
           fullTextFilePath = null;
           log.warn("Could not find XML and OCR tag in TIFF while making fullTextFilePath: " + e);
         }
         log.debug("Created temp fulltext file: " + fullTextFilePath);


         //
         // set-up full text matching
         //
         this.matchDict = Util.loadMatchingDictionary();

         //
         // perform full-text matching
         String matchedTxt = null;
         log.debug("Performing matching against full text");
         // With no temp file, matching is skipped, and the null result becomes the default message
         // below.
         if(fullTextFilePath != null) {
           matchedTxt = Util.doMatching(fullTextFilePath, matchDict);
         }
         log.debug("Finished matching against full text");

         log.debug("Adding matchedtxt to property bag");
         if(matchedTxt == null)
           matchedTxt = "No matched Name/Value pairs were found in this document.";
         properties.put("matchedtxt", matchedTxt);

         //
         // create the TagMap tag for the JSPs
         log.debug("Building tagmap");
         Vector tagMap = null;
         if(fullTextFilePath != null) {
           tagMap = Util.buildTagMap(fullTextFilePath, this.matchDict);
         }
         else {
           // An empty Vector, so "TagMap" always holds a Vector, even without a temp file.
           tagMap = new Vector();
         }
         properties.put("TagMap", tagMap);

         //
         // create the XMLTagMap tag for the JSPs
         log.debug("Building xmltagmap");
         // Stays "" without a temp file and is still passed on to build the internal-name map.
         String xmlTagMap = "";
         if(fullTextFilePath != null) {
           xmlTagMap = Util.buildTagMap2(fullTextFilePath, this.matchDict);
         }
         properties.put("XMLTagMap", xmlTagMap);

         //
         // add the internal name value maps to the propertybag
         log.debug("Adding internalName/value pairs to propbag");
         properties.put("internalNamesMap", Util.buildInternalNameValueMap(xmlTagMap));

         // Second write-back, which adds the matching results to the full text already saved.
         data.setProperties(properties);
         workitem.setData(data);

         return Boolean.TRUE;
      } catch (Exception e) {
         // Any failure is printed, logged, and reported as FALSE.
         e.printStackTrace();
         log.error("Exception in runTool : " + e.getMessage());
         return Boolean.FALSE;
      }
   }
}
