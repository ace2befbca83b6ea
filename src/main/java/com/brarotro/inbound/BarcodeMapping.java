/*
 * Classifies a scanned document by the barcodes on its TIFF pages and records the result in the
 * work item's property bag. runTool first clears "type" and saves the bag. It then loads the
 * document resource named by the "resid" property, and that resource's TIFF, through Util. On the
 * first page it takes the first barcode that is a stub (first "+" part "ID") or a confirm (first
 * "/" part "DC"). If neither matches there, it looks for a confirm barcode on the last page.
 * getXMLBarcodes turns one page's XML into the list of barcode strings that both checks walk
 * through.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * getInstance returns a new object on each call, so the resId, tiff and docRes working fields
 * belong to a single runTool run.
 */
public class BarcodeMapping implements WorkflowClassTool {
    static Category log = Category.getInstance(BarcodeMapping.class.getName());
    //tool parameters
    private int resId = -1;
    private int stubId = -1;
    //working variables
    private TiffImage tiff;
    private ResourceLocal docRes;

    public static BarcodeMapping getInstance() {
        return new BarcodeMapping();
    }

    /**
     * Returns TRUE whenever it completes; when no barcode matches, the bag keeps the empty "type"
     * saved at the start. Every exception, including the DemoException for a missing resid, is
     * rethrown as AuditRollbackException with the original message, which is null for
     * DemoException.
     */
    public Boolean runTool(ActivityItemLocal activity, Map parameters) throws AuditRollbackException {
        boolean debug = true;

        try {
            //reset the document type in the property bag
            WorkitemData wd = activity.getWorkitemLocal().getData();
            HashMap f = wd.getProperties();
            f.put("type","");
            wd.setProperties(f);
            activity.getWorkitemLocal().setData(wd);

            //get required parameters
            if(!f.containsKey("resid")) {
                log.error("No resid found in property bag.");
                throw new DemoException();
            }
            // The value must be an Integer; any other type makes the cast throw, and the outer
            // catch turns that into a rollback.
            this.resId = ((Integer) f.get("resid")).intValue();

            //get the tiff we are going to work on
            docRes = Util.getDocRes(resId);
            tiff = Util.getTiff(docRes);

            //check first page for a stub or confirm barcode
            if (debug) log.debug("calling barcodemapping.getxmlbarcodes for page(0)");
            ArrayList barcodes = getXMLBarcodes(tiff.getXML(0));
            if (debug) log.debug("returned from barcodemapping.getxmlbarcodes for page(0)");
            // A null list means the page XML could not be parsed, and that page is skipped like
            // one with no barcodes.
            if(barcodes != null) {
                for(int i=0; i<barcodes.size(); i++) {
                    String currBarcode = (String) barcodes.get(i);
                    if (debug)
                        log.debug("barcodes=" + currBarcode);
                    // Each barcode is tried as a stub first: a first "+" part of "ID" stores the
                    // second part as stubid and returns at once, so later barcodes on the page are
                    // not read. If the split yields fewer than two parts, elementAt throws and the
                    // run rolls back.
                    Vector stub = Util.split(currBarcode,"+");
                    if(stub.elementAt(0).equals("ID")) {
                        f.put("type", "stub");
                        f.put("stubid", stub.elementAt(1));
                        wd.setProperties(f);
                        activity.getWorkitemLocal().setData(wd);

                        return Boolean.TRUE;
                    }
                    // Otherwise the same barcode is split on "/"; for "DC", parts 1 and 2 become
                    // confirm and doctype.
                    Vector conf = Util.split(currBarcode,"/");
                    if(conf.elementAt(0).equals("DC")) {
                        f.put("type","confirm");
                        f.put("confirm",conf.elementAt(1));
                        f.put("doctype",conf.elementAt(2));
                        if (debug) log.debug("Set Properties");
                        wd.setProperties(f);
                        activity.getWorkitemLocal().setData(wd);

                        return Boolean.TRUE;
                    }
                }
            }
            //check last page for a confirm barcode
            if (debug) log.debug("calling barcodemapping.getxmlbarcodes for page(n)");
            // The last page is checked only for a confirm barcode, never for a stub. For a
            // one-page TIFF, pages.size()-1 is 0, so the first page is read a second time.
            barcodes = getXMLBarcodes(tiff.getXML(tiff.pages.size()-1));
            if(barcodes != null) {
                for(int i=0; i<barcodes.size(); i++) {
                    if (debug) log.debug("barcodes=" + barcodes.get(i));
                    Vector conf = Util.split((String)barcodes.get(i),"/");
                    if(conf.elementAt(0).equals("DC")) {
                        f.put("type","confirm");
                        f.put("confirm",conf.elementAt(1));
                        f.put("doctype",conf.elementAt(2));
                        wd.setProperties(f);
                        activity.getWorkitemLocal().setData(wd);

                        return Boolean.TRUE;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new AuditRollbackException(e.getMessage());
        }
        return Boolean.TRUE;
    }


    //given a barcode xml, return arraylist of barcodes
    public ArrayList getXMLBarcodes(String xml) {
        // Returns the text of each direct child of the root element named "barcode" in any letter
        // case, in document order; deeper barcode elements are not read. Any failure, such as
        // malformed XML or a null string, returns null instead of throwing.
        try {
            boolean debug = true;
            if (debug) log.debug("getxmlbarcodes 1");
            StringReader strXML = new StringReader(xml);
            DOMParser parser = new DOMParser();
            // Deferred expansion is turned off, so the full DOM is built at once. The next lines
            // turn validation off and stop the parser from loading an external DTD or resolving
            // external entities, so only the given string is parsed.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            InputSource iSource = new InputSource(strXML);
            parser.parse(iSource);
            Document dom = parser.getDocument();
            if (debug) log.debug("getxmlbarcodes 2");

            //go through children elements...this is the barcode tag
            NodeList nl = dom.getDocumentElement().getChildNodes();
            ArrayList bcs = new ArrayList();
            if (debug) log.debug("getxmlbarcodes 3");
            for(int i=0; i<nl.getLength(); i++) {
                //look for "barcode" elements
                if((nl.item(i)).getNodeName().equalsIgnoreCase("barcode")) {
                        // Takes the text of the first child. An empty barcode element has no
                        // child and gives "", so the page's other barcodes are still read.
                        Node first = ((Element)nl.item(i)).getFirstChild();
                        bcs.add(first == null ? "" : first.getNodeValue());
                }
            }
            if (debug) log.debug("getxmlbarcodes 4");

            return bcs;
        }
        catch (Exception e) {
            return null;
        }
    }
}
