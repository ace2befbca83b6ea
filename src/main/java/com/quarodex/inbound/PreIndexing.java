/*
 * Implements a workflow tool step that reads a tag-to-value map from a workitem's "XMLTagMap"
 * property, turns it into an OR search of LIKE conditions over product instances, and counts, for
 * each non-Inbound result, how many search conditions its row satisfies. The counts are keyed by
 * CommonReferenceID, sorted in descending order by sortCridsByMatches, and written back to the
 * workitem as "CRIDMap", "mapKeys" and "matchedTradesCount". An EJBException from the search ends
 * the step as success without writing results. Other failures mark the current JTA transaction
 * rollback-only through setRollbackOnly.
 */
package com.quarodex.inbound;

import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.FATableHelper;
import com.brarotro.scrittura.prodinst.VariableImpl;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.util.VariableBaseName;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class PreIndexing implements WorkflowClassTool {
    private ArrayList mapKeys = new ArrayList();

    /**
     * Loads log4j settings from the "log4j.config" file obtained through ConfigFileTool; any
     * exception while reading or applying it falls back to SingletonLogConfig's setup.
     */
    public PreIndexing() {
       try{
         ConfigFileTool configTool = new ConfigFileTool();
         String configFileContents = configTool.getConfigFile("log4j.config");

         Properties props = new Properties();
         props.load(new ByteArrayInputStream(configFileContents.getBytes()));
         // Root appenders are cleared before configuring, so only the appenders defined in the
         // loaded properties remain on the root category.
         Category.getRoot().removeAllAppenders();
         PropertyConfigurator.configure(props);
       }
       catch(Exception e){
         SingletonLogConfig.getInstance();
         log.info("Matching: No >>log4j.config<< config file found, using basic log4j.configuration");
       }
    }

    /**
     * Builds a new instance on every call, so the log4j setup in the constructor runs again each
     * time.
     */
    public static PreIndexing getInstance() {
        return  new PreIndexing();
    }

    /**
     * Static, so it is initialized when the class loads and is already usable in the constructor's
     * catch block.
     */
    static Category log = Category.getInstance(PreIndexing.class.getName());

    public Boolean runTool(ActivityItemLocal activityItemLocal, Map properties) throws AuditRollbackException {
        try {
            WorkitemLocal workitem = activityItemLocal.getWorkitemLocal();
            WorkitemData workitemData =  workitem.getData();

     	    HashMap workitemProperties = workitemData.getProperties();
            // The returned instance is not kept; only an exception thrown by this lookup has an
            // effect, sending control to one of the outer catch blocks.
            IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(workitemData.getRemoteId());

            String xmlTagMap = (String) workitemProperties.get("XMLTagMap");

            ArrayList matchingVarNames =new ArrayList();
            ArrayList matchingVarValues=new ArrayList();
            // Fills both lists in parallel, so index i of the names belongs to index i of the
            // values.
            Util.buildNameAndValueArraysFromXml(xmlTagMap,matchingVarNames, matchingVarValues);

            HashMap crids = new HashMap();
            ArrayList cols = new ArrayList();
            ArrayList ops = new ArrayList();
            ArrayList vals = new ArrayList();
            ArrayList orderCols = new ArrayList();
            ArrayList orderDirections = new ArrayList();
            // Each name adds one to three conditions: the name itself, plus name[A] and name[B]
            // when FATableHelper knows them. cols, ops and vals always grow together and stay the
            // same length, which the match loop below depends on. For example, "Notional" with
            // "USD 5,000" can yield Notional, Notional[A] and Notional[B], each with "5,000".
            for(int i=0; i <matchingVarNames.size(); i++) {
                // loop here to build cols, ops and vals lists

                String srchCol = (String) matchingVarNames.get(i);
                // Only the base column is remapped; the [A]/[B] variants below are built from the
                // unmapped name, so "from" also tries "from[A]" and "from[B]".
                if(srchCol.trim().equalsIgnoreCase("from")){ // special case
                    srchCol="Party[A]";
                    cols.add(srchCol);
                }
                else if (srchCol.trim().equalsIgnoreCase("to")){ // special case
                    srchCol="Party[B]";
                    cols.add(srchCol);
                }
                else{
                    cols.add(matchingVarNames.get(i));
                }
                ops.add("LIKE");
                String srchVal = (String) matchingVarValues.get(i);

                // Trims the value and drops "USD" plus the blanks after it, e.g. "USD 5,000" gives
                // "5,000".
                if(srchCol.indexOf("Notional")!=-1 || srchCol.indexOf("CurrencyAmount")!=-1){
                    srchVal= srchVal.trim();
                    if(srchVal.startsWith("USD"))
                        srchVal = srchVal.substring(3).trim();
                }
                else if(srchVal.endsWith("%")){
                    srchVal = srchVal.substring(0, srchVal.length()-1);
                }
                vals.add(srchVal);


                String colName = (String) matchingVarNames.get(i);
                String colNameA = colName + "[A]";
                if (FATableHelper.isInFA(colNameA)) {
                  cols.add(colNameA);
                  ops.add("LIKE");
                  vals.add(srchVal);
                }
                String colNameB = colName + "[B]";
                if (FATableHelper.isInFA(colNameB)) {
                  cols.add(colNameB);
                  ops.add("LIKE");
                  vals.add(srchVal);
                }
            } // End for (int i=0; i <matchingVarNames.size(); i++)

            log.debug("before runSearchOr; cols.size=" + cols.size() + " ops.size=" + ops.size() + " vals.size=" + vals.size() );
            ArrayList afterRetList = null;

            // An EJBException ends the step as success without writing CRIDMap. Any other
            // exception continues with an empty result, so an empty CRIDMap and a
            // matchedTradesCount of "0" are stored.
            try {
              afterRetList = (ArrayList) IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().runSearchOr(cols, ops, vals, orderCols, orderDirections, 0, -100, "stringmap", false, null);
            }
            catch(EJBException ee) {
                log.warn("Exception in runSearch : " + ee, ee);
                return Boolean.TRUE;
            }
            catch(Exception e) {
                log.warn("Exception in runSearch : " + e, e);
                afterRetList =new ArrayList();
            }
            log.debug("after runSearchOr; piList.size: " + afterRetList.size());

            // CRID part
            for(int ii=0; ii<afterRetList.size(); ii++) {
                // Each result row is a map from column name to value, so the same column names
                // used in the search can be read back from it.
                HashMap ptMap = (HashMap) afterRetList.get(ii);
                String crid = (String) ptMap.get("CommonReferenceID");
                String pt = (String) ptMap.get("ProductType");
                // Inbound rows are left out, so they get no CRID entry and are not counted.
                if(!pt.equalsIgnoreCase("Inbound")){
                    int cnt=0;
                    Integer cnto = new Integer(0);
                    int iii=0;
                    // iii walks vals in step with cols, so each column is compared with the value
                    // that was searched for it.
                    for(Iterator i= cols.iterator(); i.hasNext(); iii++){
                        String col = (String) i.next();
                        Object valInTable = ptMap.get(col);
                        // numeric search values are converted to their storage form before comparing
                        String paddedVal=(String) vals.get(iii);
                        VariableDefinition vd = ProductFactory.getVariableDef(VariableBaseName.getVariableBaseName(col));
                        if(vd!=null){
                            VariableImpl varImp = VariableImpl.getImpl(vd.getValueType());

                            // For numeric types, the search value is converted with
                            // toStorageString so it can be compared with the stored form. If the
                            // conversion fails, the raw search value is used instead.
                            if(vd.getValueType().equals("Integer") || vd.getValueType().equals("Double") || vd.getValueType().equals("CurrencyAmount")){
                                String vtVal2= (String) vals.get(iii);
                                try{
                                    paddedVal = varImp.toStorageString(vtVal2, null ,"",  null);
                                    log.debug("Final value: " + paddedVal);
                                }
                                catch(Exception e){
                                    log.warn("Error padding search string: " + vals.get(iii) +": "+ e.getMessage());
                                }
                            }
                        }

                        if(valInTable!=null){
                            // A condition counts as matched when either string contains the other,
                            // so a partial value on either side still adds to the count.
                            if(valInTable.toString().indexOf(paddedVal)!=-1 || paddedVal.indexOf(valInTable.toString())!=-1)
                            cnt++;
                        }
                    }
                    // A CRID with no matching column is still entered, with a count of 0. When two
                    // rows share a CRID, the count from the later row replaces the earlier one.
                    if(cnt>0)
                       cnto= new Integer(cnt);
                    crids.put(crid, cnto);
                    log.debug("CRID: " + crid + " matched: " + cnt);
                }
            }
            HashMap mapArraysSorted= sortCridsByMatches(crids);
            workitemProperties.put("CRIDMap", mapArraysSorted);
            workitemProperties.put("mapKeys", mapKeys);
            // The count includes every non-Inbound CRID, including those with zero matches.
            workitemProperties.put("matchedTradesCount", Integer.toString(((ArrayList)mapArraysSorted.get("KEYS")).size()));

            // The modified properties are written back into the data object, and then into the
            // workitem, so the changes reach the workitem.
            workitemData.setProperties(workitemProperties);
            workitem.setData(workitemData);
        } catch (EJBException ee) {
            log.warn("Rollback in PreIndexing: " + ee,ee);
            throw new AuditRollbackException("Rollback in PreIndexing: " + ee);
        }
       catch (Exception e) {
           setRollbackOnly();
           log.error("Exception in PreIndexing: " + e.getMessage(), e);
            return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }

    /**
     * Copies the map into parallel key and count lists and bubble-sorts them in descending order
     * of count, returning them under "KEYS" and "MATCHES". For example, {a=1, b=3, c=0} gives KEYS
     * [b, a, c] and MATCHES [3, 1, 0]. An empty map gives two empty lists.
     */
    private HashMap sortCridsByMatches(HashMap crids){
        ArrayList sortedKeys = new ArrayList();
        ArrayList sortedMatches = new ArrayList();
        int j,i;

        HashMap retVal = new HashMap();

            // sort the crids in order of number of matches
            // first, convert the hash to arrayLists
        j=0;
        for (Iterator iter = crids.entrySet().iterator(); iter.hasNext(); j++) {
            Map.Entry element = (Map.Entry) iter.next();
            String keyText = (String)element.getKey();
            Integer matchText = (Integer) element.getValue();
            sortedKeys.add(j,keyText);
            sortedMatches.add(j,matchText);
        }
            // sort arraylists
        int keysSize= crids.size();
        for(i=0; i<keysSize-1; ++i) {
            for(j=keysSize-1; j>=i+1; --j) {
                // Swapping only on strictly greater keeps tied CRIDs in the HashMap's iteration
                // order. Both lists are swapped together so each key stays paired with its count.
                if(((Integer)sortedMatches.get(j)).intValue() > ((Integer)sortedMatches.get(j-1)).intValue()) {
                    Object d1 = sortedMatches.get(j);
                    sortedMatches.set(j, sortedMatches.get(j-1));
                    sortedMatches.set(j-1, d1);
                    Object s1 = sortedKeys.get(j);
                    sortedKeys.set(j, sortedKeys.get(j-1));
                    sortedKeys.set(j-1, s1);
                }
            }
        }

        retVal.put("KEYS", sortedKeys);
        retVal.put("MATCHES", sortedMatches);
        return retVal;
    }

   /**
    * Looks up the JTA TransactionManager through JNDI and marks the current transaction
    * rollback-only. If there is no current transaction, getTransaction returns null and the
    * resulting exception is only logged.
    */
   private void setRollbackOnly()
   {
     Context tjndi = null;
     Transaction transaction = null;
     Monitor.MonitorStop mon = Monitor.start("PreIndexing.setRollbackOnly", "jtaXA");
     try
     {
       tjndi = new InitialContext();
       TransactionManager tm = (TransactionManager) tjndi.lookup("javax.transaction.TransactionManager");
       transaction = tm.getTransaction();
       transaction.setRollbackOnly();
     }
     catch (Exception e)
     {
       log.error("Cannot cancel transaction! RuntimeError (transaction will be rolledback later): " + e, e);
     }
     finally
     {
       // Failures while closing the JNDI context are ignored, so that mon.stop still runs and the
       // timing started above is always ended.
       try
       {
         if (tjndi != null)
         {
           tjndi.close();
         }
       }
       catch (NamingException ne)
       {
         // Do Nothing
       }
       mon.stop();
     }
   }
}
