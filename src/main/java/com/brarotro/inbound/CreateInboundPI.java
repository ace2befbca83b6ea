/*
 * Starts an inbound trade for the document named by the work item's "resid" property by posting a
 * message to a JMS queue. runTool builds the trade fields from the document resource and the
 * current time. sendMessage(String, HashMap) merges those fields into a template read from a tag
 * file and passes the text to sendMessage(String), which delivers it. Any failure along the way
 * ends runTool with an AuditRollbackException.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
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

import javax.naming.InitialContext;

import org.apache.log4j.Category;

/**
 * getInstance returns a new object on each call, so resId and docRes hold one run's state.
 */
public class CreateInboundPI implements WorkflowClassTool {
    static Category log = Category.getInstance(CreateInboundPI.class.getName());
    //tool parameters
    private int resId = -1;
    private int stubId = -1;
    //working variables
    private ResourceLocal docRes;

    public static CreateInboundPI getInstance() {
        return new CreateInboundPI();
    }

    /**
     * A missing resid throws DemoException, which reaches the catch and becomes an
     * AuditRollbackException with a null message. Otherwise the method returns TRUE once the
     * message is sent.
     */
    public Boolean runTool(ActivityItemLocal activity, Map parameters) throws AuditRollbackException {

        try {
            WorkitemData wd = activity.getWorkitemLocal().getData();
            HashMap f = wd.getProperties();
            //get required parameters
            if(!f.containsKey("resid")) {
                log.error("No resid found in property bag.");
                throw new DemoException();
            }
            // The value must be an Integer, or the cast throws and the run rolls back.
            this.resId = ((Integer) f.get("resid")).intValue();

            //get the document resource we are going to work on
            docRes = Util.getDocRes(resId);

            Date currDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat();
            formatter.applyPattern("MM/dd/yyyy");
            HashMap mapFields = new HashMap();
            String tradeDateStr = formatter.format(currDate);
            mapFields.put("TradeDate", tradeDateStr);
            log.debug("Trade Date: " + tradeDateStr + "(" + currDate + ")");

            formatter.applyPattern("yyMMddHHmmssSSS");
            String currDateStr = formatter.format(currDate);
            // The CRID is "IBD" followed by 15 digits from yyMMddHHmmssSSS, and it is also logged
            // after the send.
            String crid = "IBD"+currDateStr;
            mapFields.put("CommonReferenceID", crid);

            mapFields.put("Trader", "unknown");
            // Unlike BarcodeMapping2's split path, this sets Party[B], takes Filename from index 0
            // of the document resource, and sends no InboundSource.
            mapFields.put("Party[B]", "Inbound");
            mapFields.put("Filename", docRes.getIndex(0));
            mapFields.put("DocResId", docRes.getId().toString());
            this.sendMessage("/opt/scrittura3/inbound/Inbound.tag", mapFields);

            log.info("Sent message, CRID=" + crid);

        }
        catch (Exception e) {
            e.printStackTrace();
            throw new AuditRollbackException(e.getMessage());
        }
        return Boolean.TRUE;
    }

    /**
     * Each key's first occurrence in the template is cut from the character before it to the end
     * of its line, keeping the newline. "{key}=value" lines are then appended after the edited
     * template. A key at position 0 is cut from the very start of the text, and a key that is not
     * found only logs a warning. Nothing is sent when the CRID is null or empty.
     */
    public void sendMessage(String tagfilePath, HashMap mapFields) throws Exception {
       String crid = (String)mapFields.get("CommonReferenceID");
        log.debug("Simulating Trade");
        if(crid != null && !crid.equals("") ) {
                log.debug("CRID="+crid);
        try {
            log.debug("Creating Trade: " + crid );
            File tagFile = new File(tagfilePath);
            Reader reader = new FileReader(tagFile);
            // One read call fills a buffer sized to the file length.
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
               }catch(Exception e) {
                       // Errors are logged and rethrown as a plain Exception with the message
                       // only, which runTool turns into a rollback.
                       log.warn("Error in MenuEvent: " + e.getMessage(), e);
                       throw new Exception( e.getMessage() );
               }
        }
    }

    /**
     * Sends one persistent text message with priority 6 and no expiry to scrittura_tickets. The
     * JMS objects are null locals, so every call looks up the factory and queue again and opens
     * and closes its own connection.
     */
    void sendMessage(String message ) throws Exception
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
          // A lookup failure is printed and rethrown, so the caller rolls back.
          throw jnde;
        } finally {
             if(ctx != null)
               try {
                      ctx.close();
                    } catch(Exception dont_bother) {}
      }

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
         // Closing the connection also closes the session and sender made from it.
         if(_connection!=null)
            _connection.close();
      }
   }


}
