/*
 * Static helpers for an inbound document pipeline. They look up a document resource by id and read
 * its current version as a TIFF or as a DocumentDescriptor. They write page text to temporary
 * files and pull barcode strings out of a barcode XML string. They also match "name: value" lines
 * of text against a lower-cased dictionary loaded from the "matching.dict" config file. A typical
 * path is: loadMatchingDictionary builds the map, text comes from getFullText or makeFullTextFile,
 * then doMatching, match, buildTagMap or buildTagMap2 read that text against the map. The tag-map
 * XML from buildTagMap2 has the tag/internalName/value shape that buildNameAndValueArraysFromXml
 * parses back. The only shared state is the static log category.
 */
package com.quarodex.inbound;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.tools.tiff.TiffImage;
import com.quarodex.inbound.descriptor.DocumentDescriptor;
import com.quarodex.inbound.descriptor.DocumentDescriptorException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** General purpose utilities used by various other classes. */
public class Util {
	
	static Category log = Category.getInstance(Util.class.getName());
	
	/**
	 * Returns a new instance on every call; getFullText is the only instance method, so this is
	 * how callers reach it.
	 */
	public static Util getInstance() {
		return new Util();
	}
	
	public static void main(String[] args) {
		SingletonLogConfig.getInstance();
	}

	/**
	 * The id is boxed into an Integer primary key for the home lookup. Any failure is logged twice
	 * and then rethrown unchanged, so the caller still gets the original exception.
	 */
	public static ResourceLocal getDocRes(int id) throws Exception {
		ResourceLocal res = null;
		try {
			res = IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByPrimaryKey(new Integer(id));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.error("Cannot get document resource: "+id, e);
			throw e;
		}
		return res;
	}
	/**Use this to get a local tiff
	 * */
	public static TiffImage getTiff(ResourceLocal img) throws Exception {
		try {
			// Reads the full bytes of the resource's current version; the whole file is parsed as
			// one TIFF on the next lines.
			FileData fd = img.getFileVersion(img.getCurrentVersion(), false);
			TiffImage tiff = new TiffImage();
			tiff.ReadTiff(fd.data);
			return tiff;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.error("Cannot get tiff file content from document resource: "+img.getPrimaryKey(), e);
			throw e;
		}
	}

	/** returns a vector of words for an input string based on the passed delimiter */
	public static Vector split(String s, String delim) {
		// The delimiter is matched literally, not as a regex, and empty fields are kept. For
		// example, split("ID+42","+") gives ["ID","42"], "a++b" gives ["a","","b"], and "" gives
		// [""]. The result therefore always has at least one element, which the barcode helpers
		// rely on when they call elementAt(0).
		Vector v = new Vector();
		int start = 0;	int end = 0;
		while (end != -1) {
			end = s.indexOf(delim, start);
			if (end == -1) {
				v.add(s.substring(start));
			} else {
				v.add(s.substring(start, end));
				start = ++end;
			}
		} 
		return v;
	}
	

	public static HashMap loadMatchingDictionary() throws Exception {
		
		// Each dictionary line is split at its first "|", so the defined term may itself contain
		// "|". Lines without "|" are skipped. Keys are lower-cased, which is why every lookup
		// lower-cases the external name first. If a search term repeats, the later line wins.
		String dictionary = (new ConfigFileTool()).getConfigFile("matching.dict");
		BufferedReader in = new BufferedReader(new StringReader(dictionary));
		HashMap dict = new HashMap();
		String line;
		while ((line = in.readLine()) != null) {
			int separatorIndex = line.indexOf("|");
			if (separatorIndex != -1) {
				String searchTerm = line.substring(0, separatorIndex);
				String definedTerm = line.substring(separatorIndex + 1);
				dict.put(searchTerm.toLowerCase(), definedTerm);
			}
		}
		in.close();
		return dict;
	}
	
	public byte[] getFullText(TiffImage tiffImage) throws Exception{

		// Page texts are concatenated with no separator and encoded with the platform default
		// charset.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// concatenate each page
		for (int i = 0; i < tiffImage.pages.size(); i++) {
			String s = tiffImage.getText(i);
			byteOut.write(s.getBytes());
		}
		return  byteOut.toByteArray();
	}
	
	/**
	 * Writes every page's text into a new temporary .txt file and returns its path. This method
	 * does not delete the file; the caller owns it.
	 */
	public static String makeFullTextFile(TiffImage tiffImage, String filePrefix) throws Exception {
		File textDebugFile = null;

		// need to make sure that File.createTempFile gets a prefix at least 3 characters long!
		if (filePrefix.length() < 3) {
			// File.createTempFile throws IllegalArgumentException for prefixes shorter than three
			// characters, so "ab" becomes "abtmp".
			filePrefix += "tmp";
			log.debug("In makeFullTextFile: filePrefix now = "+filePrefix);	
		}
		// set up temporary txt tiff debug file
		textDebugFile = File.createTempFile(filePrefix, ".txt");
		FileOutputStream fileOut = new FileOutputStream(textDebugFile);

		// concatenate each page, Use the File Name plus.txt
		try {
			// Pages are written back to back, so a page whose text does not end in a line break
			// runs into the next page's first line. That matters to the line-based readers below.
			for (int i = 0; i < tiffImage.pages.size(); i++) {
				String s = tiffImage.getText(i);
				fileOut.write(s.getBytes());
			}
		} finally {
			// Closing in finally releases the file handle even when getText or write throws.
			fileOut.close();
		}
		log.debug("Created full text temp file: "+textDebugFile.getPath());
		return textDebugFile.getPath();	
	}

	/**
	 * Writes an already built string to a new temp file using the default charset and returns its
	 * path.
	 */
	public static String makeFullTextFile(String content, String filePrefix) throws Exception {
		File textDebugFile = null;
		
		// need to make sure that File.createTempFile gets a prefix at least 3 characters long!
		if (filePrefix.length() < 3) {
			filePrefix += "tmp";
			log.debug("In makeFullTextFile: filePrefix now = "+filePrefix);	
		}
		// set up temporary txt tiff debug file
		textDebugFile = File.createTempFile(filePrefix, ".txt");
		FileOutputStream fileOut = new FileOutputStream(textDebugFile);

		fileOut.write(content.getBytes());
		fileOut.close();
		log.debug("Created full text temp file: "+textDebugFile.getPath());
		return textDebugFile.getPath();	
	}

	/**
	 * Behaves the same as makeFullTextFile(String, String); only the debug message differs.
	 */
	public static String makeFullTextFile2(String content, String filePrefix) throws Exception {
		File textDebugFile = null;
		
		// need to make sure that File.createTempFile gets a prefix at least 3 characters long!
		if (filePrefix.length() < 3) {
			filePrefix += "tmp";
			log.debug("In makeFullTextFile2: filePrefix now = "+filePrefix);	
		}
		// set up temporary txt tiff debug file
		textDebugFile = File.createTempFile(filePrefix, ".txt");
		FileOutputStream fileOut = new FileOutputStream(textDebugFile);

		fileOut.write(content.getBytes());
		fileOut.close();
		log.debug("Created full text temp file: "+textDebugFile.getPath());
		return textDebugFile.getPath();	
	}
		
	public static Vector getStubBarcode(LinkedList barcode){
		/* Returns the first barcode split on "+" that reads ID+value,
		 * otherwise the split of the last barcode (empty if there are none) */
		Vector barcodeInfo = new Vector();
		if (barcode.size() > 0) {
			// Each element is cast to String. A non-String element throws ClassCastException.
			for (int i=0; i<barcode.size(); i++) {	
				barcodeInfo = split((String)barcode.get(i),"+");
				// elementAt(0) is safe because split never returns an empty Vector. "ID+123" is
				// accepted, but "ID+1+2" (size 3) and "id+5" (case differs) are not.
				if ((barcodeInfo.elementAt(0).equals("ID") && barcodeInfo.size() == 2) ){
					return barcodeInfo;
				}		
			} 
			return barcodeInfo;
		}else{
			return barcodeInfo;
		}
	
	}	
	
	public static Vector getConfirmBarcode(LinkedList barcode){
		/* Returns the first barcode split on "/" that reads DC/value/value,
		 * otherwise the split of the last barcode (empty if there are none) */
		Vector barcodeInfo = new Vector();
		if (barcode.size() > 0) {
			for (int i=0; i<barcode.size(); i++) {	
				barcodeInfo = split((String)barcode.get(i),"/");
				// Accepts, for example, "DC/a/b", which splits into three parts. "DC/a" is
				// rejected because it has only two parts.
				if ((barcodeInfo.elementAt(0).equals("DC") && barcodeInfo.size() == 3) ){	
					return barcodeInfo;
				}		
			} 
			return barcodeInfo;
		}else{
			return barcodeInfo;
		}
	
	}	
	
	
	 /**
	  * The parameter named split is the delimiter; the call split(...) below still resolves to the
	  * static method. A null xmlStr, or XML that yields no barcodes, returns an empty Vector.
	  */
	 public static Vector getBarcodeInfo(String xmlStr, String trigger, String split, int size){
       	
    /*  Splits each barcode of the xml on the given delimiter and returns the first
     *  split that starts with the trigger and has the given size, otherwise the
     *  split of the last barcode */
   
    		Vector barcodeInfo = new Vector();
    		if (xmlStr != null){
    			ArrayList barcodes = getXMLBarcodes(xmlStr);	
		        for(int i=0;i<barcodes.size();i++){
		        	barcodeInfo = split((String)barcodes.get(i),split);
					if ( (barcodeInfo.elementAt(0).equals(trigger) && barcodeInfo.size() == size)) {	
						return barcodeInfo;
					} 
		        } 
    			return barcodeInfo;
    		}else{
    			return barcodeInfo;
    		}
    }	
    	
    	
     public static String getNewDocBarcode(String xmlStr, String barcode){
       	
        /*  Returns the barcode of the xml that equals the given one ignoring case,
         *  otherwise an empty string */
      
   String barcodeStr = "";
    		// A null xmlStr or no case-insensitive match returns "". The barcode's original casing
    		// from the XML is returned, not the argument's.
    		if (xmlStr != null){
    			ArrayList barcodes = getXMLBarcodes(xmlStr);	
		        for(int i=0;i<barcodes.size();i++){
		        	String candidate = (String)barcodes.get(i);
					if ((candidate.equalsIgnoreCase(barcode))) {	
						return candidate;
					} 
		        } 
    			return barcodeStr;
    		}else{
    			return barcodeStr;
    		}
    }	
    
	 
    /**
     * Returns the text of each direct child of the root element named "barcode" (ignoring case),
     * in document order. Any exception is swallowed and whatever was collected up to that point is
     * returned, so malformed XML gives an empty list.
     */
    public static ArrayList getXMLBarcodes(String barcodeXML) {		
	        // Use a parser to inspect contents
	        DOMParser parser = null;
	        StringReader xmlReader = null;
	    	ArrayList barcodes = new ArrayList();
	      	try {
				xmlReader = new StringReader(barcodeXML);
				parser = new DOMParser();
				// Parse without validation and without external DTDs or entities.
				parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
				parser.setFeature("http://xml.org/sax/features/validation", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.parse(new InputSource(xmlReader));

				// Collect the text of each barcode child element
				Element ele_barcodes = parser.getDocument().getDocumentElement();
				NodeList childNodes = ele_barcodes.getChildNodes(); 
				for (int i=0; i<childNodes.getLength(); i++) {
					if (childNodes.item(i).getNodeName().equalsIgnoreCase("barcode")) {
						Element ele = (Element)childNodes.item(i);
						// An empty <barcode/> has no first child, so the next line throws
						// NullPointerException. The catch then returns only the barcodes before
						// it.
						Node barcode = ele.getFirstChild();
						barcodes.add(barcode.getNodeValue());
					}
				}
				return barcodes;
			} catch (Exception e) {
	  			return barcodes;
			}
	 }
  	
    	
	/**
	 * Renders every map entry as "{key}=value\n". The order follows HashMap iteration, which is
	 * unspecified. An empty map returns null rather than "".
	 */
	public static String doMatching(HashMap dict) throws Exception {

		try {
			String matchSet = "";
				
			Iterator keys = dict.keySet().iterator();
			while (keys.hasNext()) {
				String internalName = (String)keys.next();
				String value = (String)dict.get(internalName);
				String pair = "{" + internalName + "}="+value+"\n";
				matchSet += pair;
				log.debug("Added "+pair + " to matched pairs");
			}
			
			if (matchSet.length() != 0)
				return matchSet;
			else
				return null;
		}
		catch(Exception e){
			log.error("Error in Matching.doMatching", e);
			throw e;
		}		
	}
	
	/**
	 * Reads the text file line by line and splits each trimmed line at its first colon. The
	 * lower-cased name is looked up in the dictionary. For example, with "invoice no" mapped to
	 * "invNum", the line "Invoice No: 42" adds "{invNum}=42\n". Lines without a colon or with
	 * unknown names are ignored. The method returns null when nothing matched.
	 */
	public static String doMatching(String fulltextFile, HashMap dict) throws Exception {

		try {
			String matchSet = "";
			File  ocrInputFile = new File(fulltextFile);	
			BufferedReader in = new BufferedReader(new FileReader(ocrInputFile));
			String line;
			while((line = in.readLine()) != null) {
				line = line.trim(); 
				int index = line.indexOf(":");
				if (index != -1) {
					String externalName = line.substring(0, index).trim();
					log.debug(">>>>>>>> colon delimited name from Inbound doc = "+externalName);
					String value = line.substring(index+1).trim();
					log.debug(">>>>>>>> colon delimited value from Inbound doc = "+value);
					String internalName = (String)dict.get(externalName.toLowerCase());
					log.debug(">>>>>>>> internal name = "+internalName);
					if (internalName != null) {
						String pair = "{" + internalName + "}="+value+"\n";
						matchSet += pair;
						log.debug("Added "+pair + " to matched pairs");
					}
				} 
			}	
			in.close();
			
			if (matchSet.length() != 0)
				return matchSet;
			else
				return null;
		}
		catch(Exception e){
			log.error("Error in Matching.doMatching", e);
			throw e;
		}		
	}
	
	// Build a Vector of NVPairs using a HashMap and no fulltext
	public static Vector buildTagMap(HashMap dict) {
		log.debug("Entering buildTagMap");
		Vector tagMap = new Vector();
		NVPair nvPair = null;
			
			Iterator keys = dict.keySet().iterator();
			while (keys.hasNext()) {
				String externalName = (String)keys.next();
				String internalName = (String)dict.get(externalName);
				nvPair = new NVPair(externalName, internalName);
				tagMap.add(nvPair);
				nvPair = null;
			}

		log.debug("Leaving buildTagMap");
		return tagMap;
	}

	// Build a Vector of NVPairs using a HashMap and full text
	public static Vector buildTagMap(String fulltextFile, HashMap dict) throws IOException, FileNotFoundException {
		log.debug("Entering buildTagMap");
		Vector tagMap = new Vector();
		File  ocrInputFile = new File(fulltextFile);
		log.debug("buildTagMap: reading fulltextfile="+fulltextFile);
		BufferedReader in = new BufferedReader(new FileReader(ocrInputFile));
		String line;
		NVPair nvPair = null;
		while((line = in.readLine()) != null) {
			// Tabs become spaces before trimming, so a tab-only line counts as blank and closes
			// the current pair.
			line = line.replace('\t', ' '); // remove all tabs from string
			line = line.trim();
			if (line.length() == 0) { //if empty line then finish matching
				if (nvPair != null) {
					tagMap.add(nvPair);
					nvPair = null;
				}
				continue;
			}
			int index = line.indexOf(":");
			if (index != -1) {
				String externalName = line.substring(0, index).trim();
				String internalName = (String)dict.get(externalName.toLowerCase());
				
				if (internalName != null) {
					if (nvPair != null) {
						tagMap.add(nvPair);
						nvPair = null;
					}
					String value = line.substring(index+1).trim();
					nvPair = new NVPair(internalName, value);
				} else {
					if (nvPair != null) {
						String name = nvPair.getName();
						// Here the check is on the internal name. Continuation lines are dropped
						// while a "from" or "to" field is open, so those fields stay single-line.
						if (name.equalsIgnoreCase("from") || name.equalsIgnoreCase("to"))
							continue;
						else
							nvPair.setValue(nvPair.getValue() + "\n" + line);
					} else {
						nvPair = new NVPair("",line);
					}
				}
			} else {
				if(nvPair != null) {
					String name = nvPair.getName();
					if (name.equalsIgnoreCase("from") || name.equalsIgnoreCase("to"))
						continue;
					else
						nvPair.setValue(nvPair.getValue() + "\n" + line);
				} else {
					nvPair = new NVPair("",line);
				}
			}
		}	
//		 We will take care of the last line that might still in the nvPair 
		if (nvPair != null) {
			tagMap.add(nvPair);
		}
		in.close();
		return tagMap;
	}

	/**
	 * Each entry becomes a <tag> whose name and internalName are both the dictionary key and whose
	 * value is the mapped term.
	 */
	public static String buildTagMap2(HashMap dict) {
		log.debug("Entering buildTagMap2");
		String xmlTagMap = "<tag-map>\n";
		String name = "";
		String internalName = "";
		String value = "";
		XMLMapTag xmap = new XMLMapTag("","","");
			
			Iterator keys = dict.keySet().iterator();
			while (keys.hasNext()) {
				name = (String)keys.next();
				internalName = name;
				value = (String)dict.get(name);
				xmap = new XMLMapTag(name, internalName,  value);
				xmlTagMap += xmap.getXML();
			}

		xmlTagMap += "</tag-map>\n";
		log.debug("buildTagMap2, exiting");
		return xmlTagMap;
	}

	/** Build XML string from HashMap and full text. Don't add areas on the Tiff like from and to */
	public static String buildTagMap2(String fulltextFile, HashMap dict) throws IOException, FileNotFoundException {
		log.debug("Entering buildTagMap2");
		File  ocrInputFile = new File(fulltextFile);
		BufferedReader in = new BufferedReader(new FileReader(ocrInputFile));
		String line, xmlTagMap = null;
			String name = "";
			String internalName = "";
			String value = "";
			boolean usedIt = false;
			XMLMapTag xmap = new XMLMapTag("","","");
			xmlTagMap = "<tag-map>\n";
		while((line = in.readLine()) != null) {
			line = line.replace('\t', ' '); // remove all tabs from string
			line = line.trim();
			if (line.length() == 0) { //if empty line then finish matching
				// Only a tag flagged as open is emitted, so consecutive blank lines add nothing.
				if (usedIt) {
					xmlTagMap += xmap.getXML();
					usedIt = false;
				}
				continue;
			}
			int index = line.indexOf(":");
			if (index != -1) {
				name = line.substring(0, index).trim();
				internalName = (String)dict.get(name.toLowerCase());
				
				if (internalName != null) {
					if (usedIt) {
						xmlTagMap += xmap.getXML();
						usedIt = false;
					}
					value = line.substring(index+1).trim();
					xmap = new XMLMapTag(name, internalName , value);
					usedIt = true;
					continue;
				} else {
					if (usedIt) {
						name = xmap.getName();
						// Unlike buildTagMap, this compares the name as written in the text, not
						// the internal name. So "From: x" suppresses continuations even when
						// "from" maps to another internal name.
						if (name.equalsIgnoreCase("from") || name.equalsIgnoreCase("to"))
							continue;
						else
							xmap.setValue(xmap.getValue() + " " + line);
					} else {
						// An unnamed tag renders with <name/> and <internalName/>.
						// buildNameAndValueArraysFromXml skips such tags because their
						// internalName is empty.
						xmap = new XMLMapTag("","",line);
						usedIt = true;
					}
				}
			} else {
				if(usedIt) {
					name = xmap.getName();
					if (name.equalsIgnoreCase("from") || name.equalsIgnoreCase("to"))
						continue;
					else
						xmap.setValue(xmap.getValue() + " " + line);
				} else {
					xmap = new XMLMapTag("","",line);
					usedIt = true;
				}
			}
		}	
//		 We will take care of the last line that might still in the xmap 
		if (usedIt) {
			xmlTagMap += xmap.getXML();
		}
		in.close();
		xmlTagMap += "</tag-map>\n";
		log.debug("buildTagMap2, exiting");
		return xmlTagMap;
	}

	/**
	 * Works on an in-memory byte array decoded with the default charset. Pairs are separated by a
	 * space instead of a newline, and the method returns null when nothing matched.
	 */
	public static String match(byte[] fullText, HashMap dict) throws Exception {

		try {
			String matchSet = "";
				
			BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fullText)));
			String line;
			while((line = in.readLine()) != null) {
				line = line.trim();
				line = line.replace('\t', ' ');
				int index = line.indexOf(": ");
				// Requires exactly one ": " (colon plus space) on the line. "Ref: 42" matches, but
				// "Ref: A: B" is skipped because lastIndexOf finds a second occurrence. The trim
				// on the value removes the space after the colon.
				if (index != -1 && index == line.lastIndexOf(": ")) {
					String externalName = line.substring(0, index).trim();
					String value = line.substring(index+1).trim();
					String internalName = (String)dict.get(externalName.toLowerCase());
					if (internalName != null) {
						String pair = "{" + internalName + "}="+value+" ";
						matchSet += pair;
						log.debug("Added "+pair + " to matched pairs");
					}
				} 
			}	
			in.close();
			
			if (matchSet.length() != 0)
				return matchSet;
			else
				return null;
		}
		catch(Exception e){
			log.error("Error in Matching.doMatching", e);
			throw e;
		}		
	}

	/**
	 * Formats the current time in the JVM's default time zone with a 24-hour clock, for example
	 * "03/07/2024 14:05:09".
	 */
	public static String getFormattedDate() {
		// get the current date as MM/dd/yyyy HH:mm:ss
		String formattedDate;
		Date currentDate = new Date();
		SimpleDateFormat currentDateFormat = new SimpleDateFormat();
		currentDateFormat.applyPattern("MM/dd/yyyy HH:mm:ss");
		formattedDate = currentDateFormat.format(currentDate);
		return formattedDate;
	}

	/** form arraylist of internal names and arraylist for values when
	 *  passed xml as a string (parse it out) */
	public static int buildNameAndValueArraysFromXml(String xmlStr, ArrayList internalNames, ArrayList values) {
        DOMParser parser = null;
        StringReader xmlReader = null;       
        int numProps = 0; //count actual props to set

        try {

            log.debug("buildNameAndValueArraysFromXml 1");
            xmlReader = new StringReader(xmlStr);
            parser = new DOMParser();
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(xmlReader));

            Element ele_tagMap = parser.getDocument().getDocumentElement();
            
            /* Collect internalName/value pairs from each tag element */
            NodeList childNodes = ele_tagMap.getChildNodes();
            for (int i=0;i<childNodes.getLength();i++) {
            	Node childNode = childNodes.item(i);

				// Skips null children and nodes named "null" before the name check.
				if (childNodes == null || childNodes.item(i) == null || 
					childNodes.item(i).getNodeName() == null || childNodes.item(i).getNodeName().equalsIgnoreCase("null")) {
					continue;
				}

	            if (childNodes.item(i).getNodeName().equalsIgnoreCase("tag")) {

					String newInternalName = "";
					String newValue = "";
					Element tagNodeEl = (Element)childNodes.item(i);
					NodeList tagNodes = tagNodeEl.getChildNodes();

					for (int j=0;j<tagNodes.getLength();j++) {
						childNode = tagNodes.item(j);

						// Only element children named internalName or value with content are read;
						// whitespace text nodes are ignored. If one of them repeats, the last one
						// wins. For a CDATA value, getFirstChild is the CDATA section and its node
						// value is the unwrapped text.
						if (childNode.getNodeName().equalsIgnoreCase("internalName") && childNode.hasChildNodes()) {
							newInternalName = childNode.getFirstChild().getNodeValue();
							log.debug("***** internalName from XmlTagMap = "+newInternalName);
						}	else if (childNode.getNodeName().equalsIgnoreCase("value") && childNode.hasChildNodes()) {
							newValue = childNode.getFirstChild().getNodeValue();
							log.debug("***** value from XmlTagMap= "+newValue);
						}
					}

					// A tag is kept only when both internalName and value are non-empty, so the
					// two lists stay aligned index by index.
					if (newInternalName.length() > 0 && newValue.length() >0) {
						internalNames.add(newInternalName);
						values.add(newValue);
					}
	            }
            }
            numProps = internalNames.size();
            return numProps;

        } catch (Exception e) {
			log.error("Exception in buildNameAndValueArraysFromXml : " + e.getMessage(), e);
			return 0;
        } 
	}

	/**
	 * Relies on the index alignment of the two lists. A repeated internal name keeps its last
	 * value. Unparseable XML yields an empty map.
	 */
	public static HashMap buildInternalNameValueMap(String xmlStr) {
		ArrayList internalNames = new ArrayList();
		ArrayList values = new ArrayList();
		int numPairs = buildNameAndValueArraysFromXml(xmlStr, internalNames, values);
		HashMap internalNameValueMap = new HashMap(numPairs);
		for (int i=0; i<numPairs; i++) {
			internalNameValueMap.put(internalNames.get(i), values.get(i));
		}
		return internalNameValueMap;
	}
	
	/**
	 * Decodes the whole current version with the default charset into a DocumentDescriptor.
	 * ResourceException and DocumentDescriptorException are logged and rethrown; any other
	 * exception propagates without logging here.
	 */
	public static DocumentDescriptor getImageText(ResourceLocal img) throws Exception {
		try {
			FileData fd = img.getFileVersion(img.getCurrentVersion(), false);
			
			return new DocumentDescriptor(new String(fd.getData()));
		}
		catch (ResourceException e) {
			log.error(e.getMessage(), e);
			log.error("The version does not exist or the Resource is not a document on Resource: "+img.getPrimaryKey());
			throw e;
		}
		catch(DocumentDescriptorException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
}
