package com.brarotro.inbound;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.log4j.Configurator;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Sets the match status of an inbound product instance, trying the barcode first and then the
 * TagMap built by Matching.
 */
public class Matching2 implements WorkflowClassTool {

   static Category log = Category.getInstance(Matching2.class.getName());

   //
   // member
   private int resId;
   private String matchedtxt;

   //
   // fulltext fields
   private HashMap matchDict;

   public Matching2() {
      resId = -1;
      matchedtxt = "";
      Configurator.setLog();
   }
   public static Matching2 getInstance() {

      return new Matching2();
   }
   public Boolean runTool(ActivityItemLocal item, Map commandLine)

      throws AuditRollbackException {

      try {
         WorkitemData data = item.getWorkitemLocal().getData();
         HashMap properties = data.getProperties();

         ProductInstanceLocalHome pih = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
         // Looks up the product instance by the workitem's remote id.
         ProductInstanceLocal prodLocal = pih.findByPrimaryKey(data.getRemoteId());


         //
         // check if this is a barcode ID
         //
         //
         // get the usable barcode values
         int barcodeLength = (Integer) prodLocal.getValue("BarcodeLength");
         String barcode0 = (String) prodLocal.getValue("Barcode0");
         String barcode1 = (String) prodLocal.getValue("Barcode1");
         String barcode2 = (String) prodLocal.getValue("Barcode2");

         //
         // if barcode0='DC' then barcode1 is the documentID
         if(barcodeLength==3 && barcode0.equals("DC") && barcode1.length()>0) {
           // findByCommonRefId serves only as an existence check. If it throws, the barcode match
           // is skipped and full-text matching is tried. Null barcode values reaching the test
           // above throw and end the tool with FALSE.
           try {
             pih.findByCommonRefId(barcode1);
              //
              // match by barcode: 1-1 with DocumentID (which must be there)
              prodLocal.setValue("RealCommonReferenceID", barcode1);
              prodLocal.setValue("RealDoctype", barcode2);
              prodLocal.setValue("MatchStatus", "Barcode");
              return Boolean.TRUE;
           }
           catch(Exception swallow) {
              //document id was specified in the barcode1 position but no corresponding PI exists
           }
         }




         //
         // now try to do some full text matching
         //
         //
         // get the tagmap
         Vector tagMap = null;
         // A missing TagMap is treated as empty, so no full-text match is attempted.
         if(properties.containsKey("TagMap"))
           tagMap = (Vector) properties.get("TagMap");
         else
           tagMap = new Vector();

         //
         // attempt to find what could be a documentID
         String potentialDocumentID = null;
         NVPair nvp = null;
         for(int i=0; i<tagMap.size(); i++) {
           nvp = (NVPair) tagMap.elementAt(i);
           // The first RealCommonReferenceID entry wins, and only its first space-separated token
           // is kept, e.g. "ABC123 page 2" gives "ABC123". It is set on the instance even if no
           // instance with that id exists.
           if(nvp.getName().equals("RealCommonReferenceID")) {
             Vector tokens = Util.split(nvp.getValue(), " ");
             potentialDocumentID = (String) tokens.elementAt(0);
             prodLocal.setValue("RealCommonReferenceID", potentialDocumentID);
             break;
           }
         }


         //
         // now see if we can match fulltext/barcode1
         if(potentialDocumentID != null) {
           try {
             // Existence check only. A failed lookup leaves MatchStatus unset.
             pih.findByCommonRefId(potentialDocumentID);
             prodLocal.setValue("MatchStatus", "FullText");
             return Boolean.TRUE;
           }
           catch(Exception swallow) {
             //no product instance with that document id
           }
         }


         //
         // the document is not currently matched
      }
      catch (Exception e) {
         log.error("Exception in runTool : " + e.getMessage());
         return Boolean.FALSE;
      }
      // An unmatched document still returns TRUE. FALSE means only that an exception was thrown.
      return Boolean.TRUE;
   }//end run tool
}
