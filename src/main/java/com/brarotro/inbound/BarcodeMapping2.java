/*
 * Examines an inbound scan's TIFF and does one of two things: splits it into one stored document
 * per confirm number, or records the first stub or confirm barcode on the product instance (PI).
 * runTool loads the PI for the work item's remote id. Only for product type "Inbound" does it
 * fetch the TIFF of the PI's docmgr document and store the page count. When splitting is on and
 * more than one document is found, each page range is stored as a new TIFF in the ImportFolder
 * folder. createInboundPI then posts a message built from a tag file template to the
 * scrittura_tickets JMS queue through both sendMessage methods. Otherwise runTool writes the
 * barcode parts to the PI as BarcodeLength and Barcode0 to Barcode2.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceHome;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactory;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.naming.InitialContext;

import org.apache.log4j.Category;

/**
 * getInstance returns a new object on each call, so the resId, tiff, docRes and inboundSource
 * fields hold one run's state.
 */
public class BarcodeMapping2 implements WorkflowClassTool {
    static Category log = Category.getInstance(BarcodeMapping2.class.getName());
    //tool parameters
    private int resId = -1;
    private int stubId = -1;
    private TiffImage tiff;
    private ResourceLocal docRes;
    String inboundSource = "";

    public static BarcodeMapping2 getInstance() {
        return new BarcodeMapping2();
    }

    /**
     * Returns FALSE when the TIFF, document manager, root resource, ImportFolder or a new document
     * cannot be got or made. It also returns FALSE on any exception other than EJBException, which
     * becomes an AuditRollbackException. Non-Inbound PIs, and runs that find no barcode, return
     * TRUE. BarcodeLength is set to "0" first, so any run that records no barcode leaves "0".
     */
    public Boolean runTool(ActivityItemLocal activity, Map parameters) throws AuditRollbackException {
        String firstSubdir = "ImportFolder";
        String secondSubdir = "ImportFolder";
        boolean debug = true;
        int numDocs = 0;

        try {
            WorkitemData wd = activity.getWorkitemLocal().getData();
            HashMap f = wd.getProperties();

            ProductInstanceLocal PI = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(wd.getRemoteId());
            PI.setValue("BarcodeLength", "0");
            // Holds the 0-based page index where each split document starts, in ascending order;
            // its size always equals numDocs.
            ArrayList documentPageNumber = new ArrayList();

            if (PI.getProductType().equalsIgnoreCase("Inbound")) {
               this.resId = PI.getDocmgrDoc();

               //get the tiff we are going to work on
               this.docRes = Util.getDocRes(this.resId);
               try {
                  this.tiff = Util.getTiff(docRes);
               }
               catch(Exception e) {
                  e.printStackTrace();
                  log.warn("Unable to get tiff: " + docRes);
                  // This path writes neither TiffPages nor BatchDelete.
                  return(false);
               }
               PI.setValue("TiffPages", new Integer(tiff.pages.size()));
               log.debug(">>> this.tiff.pages.size() = " + this.tiff.pages.size());

               // Splitting runs only when the enableBarcodeSplitting tool parameter equals "true",
               // ignoring case. A missing or different value leaves numDocs at 0, so the
               // single-document branch runs.
               String isEnabled = (String) parameters.get("enableBarcodeSplitting");
               boolean enableBarcodeSplitting = false;
               if(isEnabled != null && isEnabled.equalsIgnoreCase("true")) {
                  enableBarcodeSplitting = true;
               }

               if(enableBarcodeSplitting) {
                  String previousConfirmNumber = "";

                  // A page whose confirm number differs from the last non-empty number seen starts
                  // a new document. Pages with no XML or no number neither start a document nor
                  // reset that number. For example, numbers A, none, A, B, B on pages 0 to 4 give
                  // starts [0, 3] and numDocs 2, while A, B, A gives three starts.
                  for(int i=0; i < this.tiff.pages.size(); i++) {
                     String pageXml = null;

                     try {
                        pageXml = tiff.getXML(i);
                     }
                     catch(Exception e) {
                        log.warn("Could not find IPI_XML tag in TIFF for barcode splitting: " + e);
                     }

                     if (debug) log.debug("pageXml = " + pageXml);

                     if(pageXml != null) {
                         String currConfirmNumber = Util.getBarcode(pageXml);

                         if(currConfirmNumber != null && !currConfirmNumber.equals("")) {
                            if(!currConfirmNumber.equals(previousConfirmNumber)) {
                               numDocs++;
                               previousConfirmNumber = currConfirmNumber;
                               documentPageNumber.add(new Integer(i));
                            }
                         }
                     }
                  }

               }

               if (debug) log.debug(">>> numDocs = " + numDocs);

               // Handle multiple documents within this scan
               if(numDocs > 1) {
                  // With zero or one start, the scan is treated as one document and handled by the
                  // barcode branch further down.
                  int startPage = 0;
                  int endPage = 0;
                  TiffImage newTiff;

                  int index = 0;
                  // Each document covers the pages from its start up to, but not including, the
                  // next start; the last one runs to the end of the scan. With starts [0, 3] and 5
                  // pages, pages 0 to 2 become batchdoc1.tif and pages 3 to 4 become
                  // batchdoc2.tif. Pages before the first start, such as page 0 when the first
                  // number is on page 1, go into no document.
                  while(index < documentPageNumber.size()) {
                     startPage = ((Integer) documentPageNumber.get(index)).intValue();

                     if(index + 1 < documentPageNumber.size()) {
                        endPage = ((Integer)documentPageNumber.get(index+1)).intValue();
                     } else {
                  	   endPage = this.tiff.pages.size();
                     }

                     // create new tiff page by page loop
                     newTiff = new TiffImage();
                     int loop_start;
                     // Every document, a one-page one too, gets a resource and a PI.
                     if(startPage < endPage) {
                        for(loop_start=startPage;loop_start<endPage;loop_start++) {
                           newTiff.pages.add(this.tiff.pages.get(loop_start));
                        }
                     } else {
                         index++;
                         continue;
                     }
                     // The name comes from the position in the start list, for example batchdoc2.tif.
                     String newFileName = "batchdoc" + Integer.toString(index+1) +  ".tif";
                     // WriteTiff encodes the collected pages into the bytes stored as the new
                     // document's file.
                     byte[] tiffBytes = newTiff.WriteTiff();

                     // inboundSource must be set before createInboundPI runs, because that method
                     // reads the field. The bag's InboundSource value is used if present, else
                     // "Confirm".
                     if (f.get("InboundSource") != null)
                        inboundSource = (String) f.get("InboundSource");
                     else
                        inboundSource = "Confirm";

                     ResourceHome home;
                     try {
                         // The document manager home, root resource and folder are looked up again
                         // for each document. Any failure logs and returns FALSE at once, so later
                         // documents are not stored and BatchDelete is not set.
                         DocMgrFactory docFactory = new DocMgrFactoryInternal();
                         home = docFactory.getResourceHome();
                     }
                     catch (Exception e) {
                         log.error(e.getMessage(), e);
                         e.printStackTrace();
                         return(false);
                     }

                     Resource rootResource;
                     try {
                        // Resource 0 serves as the parent id when the folder has to be created.
                        rootResource = home.findByPrimaryKey(new Integer(0));
                     }
                     catch(Exception e) {
                        log.error("Resource 0 not found");
                        log.error(e.getMessage(), e);
                        e.printStackTrace();
                        return(false);
                     }

                     Resource res;
                     try {
                        ArrayList resources = new ArrayList();
                        resources.addAll(home.findFolderByTitle(firstSubdir));
                        // When several folders share the title, the first one returned is used.
                        if (resources.size() > 0) {
                            res = (Resource)resources.get(0);
                            log.debug("Found " + firstSubdir + " folder, resid=" + res.getId());
                        }
                        else {
                            res = home.createChildFolder(secondSubdir, rootResource.getId(), firstSubdir );
                        }

                    }
                    catch(Exception e) {
                        log.debug("Error in find/create of " + firstSubdir + " folder");
                        log.error(e.getMessage(), e);
                        e.printStackTrace();
                        return(false);
                    }

                    try {

                        // Index 1 of the new document holds the folder name and index 9 the file
                        // name; the file extension is the text after the last dot, here "tif".
                        Resource document = home.createDocument(res.getId(), "New Document");
                        ResourceData rd = document.getData();
                        rd.index[1] = firstSubdir;
                        rd.index[9] = newFileName;
                        document.setData(rd);
                        FileData fd = new FileData();
                        fd.extension = newFileName.substring(newFileName.lastIndexOf(".")+1);
                        fd.data = tiffBytes;
                        document.putFile(fd);
                        log.debug("Created document resource " + document.getId());

                        // The filename sent is index 0 of the data read back from the stored
                        // document, not newFileName.
                        createInboundPI(document.getId().toString(), document.getData().getIndex()[0]);
                     }
                     catch(Exception e) {
                        log.error(e.getMessage(), e);
                        e.printStackTrace();
                        return(false);
                     }

                     index++;
                  }
                  // BatchDelete becomes "true" only after every split document has been stored and
                  // its message sent.
                  PI.setValue("BatchDelete", "true");
               } else {
                  PI.setValue("BatchDelete", "false");
                  // Pages are scanned in order, and the first match ends the run. On each page the
                  // stub check runs before the confirm check, so a page that yields both records
                  // the stub.
                  for(int i=0; i < this.tiff.pages.size(); i++) {
                     // Search for ID and Confirm numbers on pages
                     Vector stubBC = new Vector();
             		   // If the page XML cannot be read, stubBC stays the empty Vector and simply
             		   // fails the size test below.
             		   try {
		                stubBC = Util.getStubBarcode(tiff.getXML(i));
		               } catch(Exception e) {
		                 log.warn("BarcodeMapping2 stubBC XML is null: " + e);
		               }
                     // Only a two-part result with "ID" first counts; it sets BarcodeLength "2",
                     // Barcode0 "ID" and Barcode1 the stub number.
                     if(!stubBC.isEmpty() && stubBC.size() == 2) {
                        String stubBarcode = (String)stubBC.elementAt(0);
                        String stubNumber = (String)stubBC.elementAt(1);
                        if (stubBarcode.equals("ID")) {
                           PI.setValue("BarcodeLength", "2");
                           PI.setValue("Barcode0",stubBarcode);
                           PI.setValue("Barcode1",stubNumber);
                           return Boolean.TRUE;
                        }
        		         }
                     Vector confirmBC = new Vector();
      		            try {
                        confirmBC = Util.getConfirmBarcode(tiff.getXML(i));
               		   } catch(Exception e) {
                      log.warn("BarcodeMapping2 confirmBC XML is null: " + e);
                     }
                     // A confirm needs three parts with "DC" first; they go to Barcode0, Barcode1
                     // and Barcode2 with BarcodeLength "3".
                     if(!confirmBC.isEmpty() && confirmBC.size() == 3) {
                        String confirmBarcode = (String)confirmBC.elementAt(0);
                        String confirmNumber = (String)confirmBC.elementAt(1);
                        String doctype = (String)confirmBC.elementAt(2);
                        if (confirmBarcode.equals("DC")) {
                           PI.setValue("BarcodeLength", "3");
                           PI.setValue("Barcode0",confirmBarcode);
                           PI.setValue("Barcode1",confirmNumber);
                           PI.setValue("Barcode2",doctype);
                           return Boolean.TRUE;
                        }
                     }
        		  }
               }
            }

        } catch(EJBException e) {
            // Only EJBException turns into a rollback; any other exception returns FALSE.
            e.printStackTrace();
            throw new AuditRollbackException("Rollback in BarcodeMapping2: " + e);
        } catch(Exception e) {
            e.printStackTrace();
            return Boolean.valueOf(false);
        }

        return Boolean.valueOf(true);
    }

    /**
     * Builds the fields for one new inbound trade: today's TradeDate as MM/dd/yyyy, and a
     * CommonReferenceID of "IBD" followed by 15 digits from yyMMddHHmmssSSS. It also adds Trader
     * "unknown", the given filename and document id, and the inboundSource field, then sends them
     * with the fixed tag file.
     */
    private void createInboundPI(String docResId, String filename) throws Exception
    {
        Date currDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("MM/dd/yyyy");
        HashMap mapFields = new HashMap();
        String tradeDateStr = formatter.format(currDate);
        mapFields.put("TradeDate", tradeDateStr);
        log.debug("Trade Date: " + tradeDateStr + "(" + currDate + ")");

       formatter.applyPattern("yyMMddHHmmssSSS");
       String currDateStr = formatter.format(currDate);
       String crid = "IBD"+currDateStr;
       mapFields.put("CommonReferenceID", crid);

       mapFields.put("Trader", "unknown");
       mapFields.put("Filename", filename);

       mapFields.put("InboundSource", inboundSource);

       mapFields.put("DocResId", docResId);
       this.sendMessage("/opt/scrittura3/tagfiles/Inbound.tag", mapFields);

       log.info("Sent message, CRID=" + crid);
    }

   /**
    * For each field key, the first place the key text appears in the template is cut from the
    * character before it to the end of its line, keeping the newline. Each field is then appended
    * as a "{key}=value" line. For example, in "a\n{Trader}=x\nb" the key Trader is found at 3 and
    * the next newline at 12. The kept text is "a\n" plus "\nb", and "{Trader}=unknown" is
    * appended. Nothing is sent when the CRID is null or empty.
    */
   private void sendMessage(String tagfilePath, HashMap mapFields) throws Exception {
     String crid = (String)mapFields.get("CommonReferenceID");
     log.debug("Simulating Trade");
     if(crid != null && !crid.equals("") ) {
     try {
        log.debug("Creating Trade: " + crid );
        File tagFile = new File(tagfilePath);
        Reader reader = new FileReader(tagFile);
        // The buffer is sized from the file length and filled by one read call.
        char tradeData[] = new char[(int)tagFile.length()];
        try {
           reader.read(tradeData);
        } finally {
           reader.close();
        }
        String templateBuffer = new String(tradeData);
        ArrayList mapFieldList = new ArrayList();
        Iterator itr = mapFields.keySet().iterator();

        while(itr.hasNext()) {
           mapFieldList.add(itr.next());
        }
        int startPos=0;
        int endPos=0;
        // Keys come from HashMap iteration, so the order of the cuts and of the appended lines is
        // not fixed.
        for(int i=0;i<mapFieldList.size();i++) {
           String mapField = (String)mapFieldList.get(i);
           startPos=templateBuffer.indexOf(mapField);
           if(startPos>=0) {
              endPos = templateBuffer.indexOf("\n",startPos+1);
              if(endPos<0)
                 endPos = templateBuffer.length();
              if(startPos>0)
                 templateBuffer = templateBuffer.substring(0,startPos-1) + templateBuffer.substring(endPos);
              else
                 templateBuffer = templateBuffer.substring(endPos);
           } else {
              log.warn("Unable to replace " +  mapField + " in new trade." );
           }
        }
        String message = templateBuffer + "\n";
        for(int i=0;i<mapFieldList.size();i++) {
           String mapField = (String)mapFieldList.get(i);
           Object mapValue = mapFields.get(mapField);
           message += "{" + mapField+ "}=" + mapValue + "\n";
        }

        sendMessage(message);
     } catch(Exception e) {
        // Any failure, whether in the file or in JMS, is logged and rethrown as a plain Exception
        // that carries only the message.
        log.warn("Error in MenuEvent: " + e.getMessage(), e);
        throw new Exception( e.getMessage() );
     }
   }
   }

    /**
     * Sends one persistent text message with priority 6 and a time-to-live of 0, which in JMS
     * means it never expires. Every JMS object starts as a null local, so each call looks up the
     * factory and queue again and opens and closes its own connection.
     */
    private void sendMessage(String message ) throws Exception
    {
     javax.jms.QueueConnectionFactory _factory = null;
     javax.jms.Queue _queue = null;
     javax.jms.QueueConnection _connection = null;
     javax.jms.QueueSession _session = null;
     javax.jms.QueueSender _sender = null;

     javax.naming.Context ctx = null;

       try   {
          if (_factory==null) {
             ctx = new InitialContext();
             _factory = (javax.jms.QueueConnectionFactory) ctx.lookup("ScritturaQueueFactory");
          }
          if (_queue==null) {
             _queue=(javax.jms.Queue) ctx.lookup("scrittura_tickets");
          }
       } catch (Exception jnde){
         jnde.printStackTrace();
         // A failed JNDI lookup is rethrown, so callers do not log the message as sent.
         throw jnde;
       } finally {
       if(ctx != null)
         try {
         ctx.close();
       } catch(Exception dont_bother) {}
       }

       // The connection is made outside the try, so if createQueueConnection throws, the finally
       // below is not reached.
       if (_connection==null) {
          _connection=_factory.createQueueConnection();
       }

       try {
          if (_session==null) {
             _session=_connection.createQueueSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
          }
          if (_sender==null) {
             _sender=_session.createSender(_queue);
          }

          javax.jms.TextMessage tm = _session.createTextMessage();
          tm.setText(message);

          _sender.send(tm,javax.jms.DeliveryMode.PERSISTENT ,
          6,0);
       } finally {
          // Closing the connection also closes the session and sender created from it.
          _connection.close();
       }
  }
}
