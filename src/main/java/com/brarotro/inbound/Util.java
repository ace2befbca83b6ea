/*
 * Static helpers for inbound document processing, used in roughly three stages. First, a stored
 * document is fetched by key, its TIFF image is decoded, and the page text is collected into
 * bytes, a string or a temp file. Next, barcode XML is parsed into barcode strings, which are then
 * selected by prefix, delimiter and part count. Last, colon-delimited lines of the full text are
 * matched against a dictionary of document labels to internal names, loaded from the
 * "matching.dict" config as "label|internal" lines. The result is returned as "{internal}=value"
 * text, as NVPair vectors, or as tag-map XML built with XMLMapTag, which buildInternalNameValueMap
 * can read back into a map.
 */
package com.brarotro.inbound;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.tools.tiff.TiffImage;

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
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Contains general purpose static utility methods for Inbound processing
 *
*/
public class Util
{
	/**
	 * Shared log4j category used by every static method here; it is set up when the class loads.
	 */
	static Category log = Category.getInstance(Util.class.getName());

	/**
	 * Returns a fresh Util on every call, not a shared one; this is needed only to reach the
	 * instance method getFullText.
	 */
	public static Util getInstance()
	{
		return new Util();
	}
	/**
	 * Only forces SingletonLogConfig to initialise; it does no inbound work.
	 */
	public static void main(String args[])
	{
		SingletonLogConfig.getInstance();
	}

	//*********************************************************************************
	public static ResourceLocal getDocRes(int resourcePK) throws Exception
	{
		// Looks up the document resource by its integer primary key through the docmgr factory's
		// local home.
		try
		{
			return IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByPrimaryKey(new Integer(resourcePK));
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage());
			log.error("Cannot get document resource: "+resourcePK);
			// The original message and the key are logged here; the caller receives a new
			// Exception that has no message and no cause.
			throw new Exception();
		}
	}
	//*********************************************************************************
	public static TiffImage getTiff(ResourceLocal docRes) throws Exception
	{
		try
		{
			// Reads the bytes of the resource's current version and decodes them as a TIFF;
			// failures are logged with the resource key and rethrown as a bare Exception.
			FileData tiff = docRes.getFileVersion(docRes.getCurrentVersion(),false);

			TiffImage img = new TiffImage();
			img.ReadTiff(tiff.data);
			return img;
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage());
			log.error("Cannot get tiff file content from document resource: "+docRes.getPrimaryKey());
			throw new Exception();
		}
	}
	//*********************************************************************************
	public static Vector split(String strIn, String strSeparator)
	{
		// Cuts strIn at each occurrence of a one-character separator and always returns at least
		// one element: split("ID+12","+") gives ["ID","12"], "a++b" gives ["a","","b"], "a+" gives
		// ["a",""], and "" gives [""].
		Vector ret = new Vector();
		int start = 0;
		int end = 0;
		while (end != -1)
		{
			end = strIn.indexOf(strSeparator,start);
			// When no separator is left, the tail from start is added and end stays -1, which ends
			// the loop.
			if(end == -1) { ret.add(strIn.substring(start)); }
			else { ret.add(strIn.substring(start,end)); end++; start= end; }
		}
		return ret;
	}
	//*********************************************************************************
	public static HashMap loadMatchingDictionary() throws Exception
	{
		// Builds a label-to-internal-name map from the text of the "matching.dict" config file.
		ConfigFileTool cft = new ConfigFileTool();
	    String config = cft.getConfigFile("matching.dict");		   
	    BufferedReader br = new BufferedReader(new StringReader(config));    
	    String line; 
	    HashMap matchDict = new HashMap();
	    while((line=br.readLine()) != null)
	    {
	        // The line is split at the first "|" only, so "Sender|from|x" maps "Sender" to
	        // "from|x". Lines without "|" are skipped, and a repeated label keeps its last value.
	        int split = line.indexOf("|"); 
	        if(split != -1)
	        {
	        	matchDict.put(line.substring(0,split),line.substring(split+1));
	        }
	    }
	    br.close();
	    return matchDict;
	}
	//*********************************************************************************
	public byte[] getFullText(TiffImage img) throws Exception
	{
	    // Joins the OCR text of every page in page order, with no separator, encoded with the
	    // platform default charset.
	    ByteArrayOutputStream fullText = new ByteArrayOutputStream();
	    
		for (int curPage=0; curPage<img.pages.size(); curPage++)
		{
		    fullText.write(img.getText(curPage).getBytes());
		}
	    return fullText.toByteArray();
	}
	//*********************************************************************************
	public static String makeFullTextFile(TiffImage img, String filePrefix)
											throws Exception
	{
		// File.createTempFile requires a prefix of at least three characters
		if (filePrefix.length() < 3) 
		{
			// Pads short prefixes, so "ab" becomes "abtmp" and "" becomes "tmp", meeting the
			// three-character minimum.
			filePrefix += "tmp";
			log.debug("In makeFullTextFile: filePrefix now = " + filePrefix);
		}
		
		// The file goes to the default temp directory with a generated name; nothing here deletes
		// it, and the path returned is the caller's only handle.
		File tempFile = File.createTempFile(filePrefix,".txt");
		FileOutputStream fos = new FileOutputStream(tempFile);		
		try
		{
			for (int i=0; i< img.pages.size(); i++)
			{			
				fos.write(img.getText(i).getBytes());
			}		
		}
		finally
		{
			// Closing in finally keeps the stream from being left open when reading a page's text
			// throws.
			fos.close();
		}
		log.debug ("Created full text temp file: " + tempFile.getPath());
		return tempFile.getPath();
	}
	//*********************************************************************************
	public static String makeFullTextFile2(String docText, String filePrefix)
											throws Exception
	{
		// File.createTempFile requires a prefix of at least three characters
		if (filePrefix.length() < 3) 
		{
			filePrefix += "tmp";
			log.debug("In makeFullTextFile2: filePrefix now = " + filePrefix);
		}
		
		// Same as makeFullTextFile but writes a ready-made string, using the platform default
		// charset.
		File tempFile = File.createTempFile(filePrefix,".txt");
		FileOutputStream fos = new FileOutputStream(tempFile);		
		fos.write(docText.getBytes());	
		fos.close();
		log.debug ("Created full text temp file: " + tempFile.getPath());
		return tempFile.getPath();
	}
	
	//*********************************************************************************
	// format is ID+[barcode text]
	//*********************************************************************************
	public static Vector getStubBarcode(String xmlText)
	{
		// Returns the first barcode that splits on "+" into exactly two parts starting with "ID",
		// e.g. "ID+4711" gives ["ID","4711"]. A null input gives an empty Vector.
		Vector retVector = new Vector();
		Vector bcStuff = new Vector();
		if (xmlText==null)
				return retVector ;
		ArrayList barcodeText = getXMLBarcodes(xmlText);
		
		for (int i=0; i<barcodeText.size();i++)
		{
			bcStuff = split((String)barcodeText.get(i),"+");
			// "ID+1+2" splits into three parts and is passed over, so a later "ID+9" would still
			// be picked.
			if (bcStuff.elementAt(0).equals("ID")) 
			{
				if (bcStuff.size()==2)
				{	return bcStuff; //getting the first one with 2 parameters in it
				}
			}			
		}
		// no match: the last split barcode is returned
		return bcStuff;
	}
	//*********************************************************************************
	// format is DC/PIN/Filenetreference#
	//*********************************************************************************
	public static Vector getConfirmBarcode(String xmlText)
	{
		// Returns the first barcode that splits on "/" into exactly three parts with "DC" first,
		// e.g. "DC/123/R9" gives ["DC","123","R9"]. A null input gives an empty Vector, and no
		// barcodes at all also gives an empty Vector.
		Vector retVector = new Vector();
		Vector bcStuff = new Vector();
		if (xmlText==null)
				return retVector ;
		ArrayList barcodeText = getXMLBarcodes(xmlText);
		
		for (int i=0; i<barcodeText.size();i++)
		{
			bcStuff = split((String)barcodeText.get(i),"/");
			if (bcStuff.elementAt(0).equals("DC")) 
				if (bcStuff.size()==3) 
				{	return bcStuff; //getting the first one with 3 parameters in it
				}
		}
		// no match: the last split barcode is returned
		return bcStuff;
	}
	//*********************************************************************************
	// generic...
	//*********************************************************************************
	public static Vector getBarcodeInfo(String xmlText, String barcodeIdentifier, String outputDelimiter, int numberOfElements)
	{
			// Parameterised form of the two methods above: getBarcodeInfo(x,"ID","+",2) selects
			// the same barcode as getStubBarcode(x).
			Vector retVector = new Vector();
			Vector bcInfo = new Vector();
			if (xmlText==null)
					return retVector ;
			ArrayList barcodeText = getXMLBarcodes(xmlText);
			for (int i=0; i<barcodeText.size();i++)
			{
				bcInfo = split((String)barcodeText.get(i),outputDelimiter);
				if (bcInfo.elementAt(0).equals(barcodeIdentifier)) 
					if (bcInfo.size()==numberOfElements) 
					{	return bcInfo; //getting the first one with numberOfElements elements
					}
			}
		// no match: the last split barcode is returned
		return bcInfo;
	}
	//*************************************************************************************
	// returns the barcode equal (ignoring case) to barcodePrefix, or "" if none
	//*************************************************************************************
	public static String getNewDocBarcode(String xmlText, String barcodePrefix)
	{
			// The comparison ignores case, but the barcode is returned as stored, so a prefix
			// "NEW" can return "New".
			String barcode ="";
			if (xmlText==null)
					return barcode ;
			ArrayList barcodeText = getXMLBarcodes(xmlText);
			log.debug("barcodes = " +barcodeText);
			String curBarcode;
			for (int i=0; i<barcodeText.size();i++)
			{
				curBarcode = (String)barcodeText.get(i);
				if (curBarcode.equalsIgnoreCase(barcodePrefix)) return curBarcode;
			}
		return barcode;
	}
	//*************************************************************************************
	// first non-empty is returned.
	//*************************************************************************************
	public static String getBarcode(String xmlText)
	{
		  // Returns the first barcode whose text is not empty; empty <barcode/> elements arrive
		  // here as "" and are passed over.
		  String barcode ="";
		  if (xmlText==null)
			  return barcode ;
		  ArrayList barcodeText = getXMLBarcodes(xmlText);
		  log.debug("barcodes = " +barcodeText);
		  
		  for (int i=0; i<barcodeText.size();i++)
		  {
				 String curBarcode = (String)barcodeText.get(i);
				 if ("".equals(curBarcode) || curBarcode ==null) continue;
				 
				 return curBarcode;
		  }
		return barcode;
	}

	//*********************************************************************************
	public static ArrayList getXMLBarcodes(String xmlString)
	{
		// Collects, in document order, the text of each direct child of the root element whose tag
		// name is "barcode" in any case; deeper barcode elements are not read.
		ArrayList retList = new ArrayList();
		try
		{
			StringReader xmlSr = new StringReader(xmlString);
			DOMParser parser = new DOMParser();
			// Turning off deferred expansion, validation, external DTD loading and external
			// entities means the parse needs only the given string.
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);		
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.parse(new InputSource(xmlSr));
			Element root = parser.getDocument().getDocumentElement();
			NodeList nl = root.getChildNodes();
			Element child;
			for (int i=0;i<nl.getLength();i++)
			{
				 // Only the first child node's value is used, so text split across several child
				 // nodes yields just its first piece.
				 if ((nl.item(i).getNodeName()).equalsIgnoreCase("barcode")) 
				 { 
					//getting 1st node to get the barcode value
					child = (Element)nl.item(i);
					// An empty <barcode/> has no first child and gives "", so later barcodes are
					// still read.
					retList.add(child.getFirstChild() == null ? "" : child.getFirstChild().getNodeValue());
				 }
			}
		}
		catch (Exception e) { /* on error the barcodes collected so far are returned */ }
	return retList;
	}
	//*********************************************************************************
	public static String doMatching(HashMap matchDict) throws Exception
	{
		try
		{
			// Renders every dictionary entry as "{label}=internal" plus a newline, in HashMap
			// iteration order, which is not defined.
			String matchedPairs = "";		
		
			Iterator itr = matchDict.keySet().iterator();
			String matchingName = null;
			String internalName = null;
			while (itr.hasNext() == true)
			{
				matchingName = (String)itr.next();
				internalName = (String)matchDict.get(matchingName);
				String matchedPair =  "{" + matchingName + "}=" + internalName + "\n";
				matchedPairs = matchedPairs + matchedPair;
				log.debug("Added " + matchedPair + " to matched pairs");
			}		
			
			// An empty dictionary gives null rather than "", so callers must check for null.
			if (matchedPairs.length() ==0)
			{
				matchedPairs = null;
			}
			return matchedPairs;
		
		 }
		catch(Exception ex)
		{
			log.error("Error in Matching.doMatching");
			throw new Exception();
	    }		
	}	
	//*********************************************************************************
	public static String doMatching(String fulltextFile, HashMap matchDict) throws Exception
	{
		try
		{
			// Reads the full-text file line by line and turns each "Label: value" line whose label
			// is in the dictionary into "{internal}=value" plus a newline; with no matches it
			// returns null.
			String matchedPairs = "";
			
			File ft = new File(fulltextFile);
			BufferedReader br = new BufferedReader(new FileReader(ft));
			
			String line;
			while ((line = br.readLine()) != null) 
            {
				line = line.trim();
				line = line.replace('\t',' ');  //get rid of tabs
				// For example, "From: Ann Lee" gives i=4, label "From" and value "Ann Lee". A line
				// with a second ": ", such as "Re: Re: x", has a different last index and is
				// skipped.
				int i=line.indexOf(": ");
				// add check for colon inside fieldName, e.g. 'From:: sdfasdfsa', 
				// if two colons, and if lastIndex doesn't equal firstIndex, 
				// then reject that pair.
				if (i == -1 || i != line.lastIndexOf(": ")) continue;

				String matchingName = line.substring(0,i).trim();
				log.debug(">>>>>>>> colon delimited name from Inbound doc = " + matchingName);
				// The value is taken from just after the colon and trimmed, which drops the space
				// that follows the colon.
				String matchingValue = line.substring(i+1).trim();
				log.debug(">>>>>>>> colon delimited value from Inbound doc = " + matchingValue);
				// The label lookup is exact and case-sensitive, so "from" will not match a "From"
				// key.
				String internalName = (String)matchDict.get(matchingName);
				log.debug(">>>>>>>> internal name = " + internalName);
				if (internalName != null)
				{
					String matchedPair =  "{" + internalName + "}=" + matchingValue + "\n";
					matchedPairs = matchedPairs + matchedPair;
					log.debug("Added " + matchedPair + " to matched pairs");
				}		
			}
		
			br.close();
				
			if (matchedPairs.length() ==0)
				{
					matchedPairs = null;
				}
			return matchedPairs;
	
		}
		catch(Exception ex)
		{
			log.error("Error in Matching.doMatching");
			throw new Exception();
	  	}
	}
	//*********************************************************************************
	// The following methods are used for auto-creating a config file from the full text file
	//*********************************************************************************
	public static Vector buildTagMap(HashMap matchDict)
	{
		// Turns each dictionary entry into an NVPair of label and internal name, in HashMap
		// iteration order.
		log.debug("Entering buildTagMap");
		Vector vec = new Vector();
		String matchingName = null;
		NVPair nvp = null;
		Iterator itr = matchDict.keySet().iterator();		
		while (itr.hasNext())
		{
			matchingName = (String)itr.next();	
			nvp = new NVPair(matchingName, (String)matchDict.get(matchingName));
			vec.add(nvp);				
			nvp = null;
		 }
		
		log.debug("Leaving buildTagMap");
		return vec;
	}		
	//*********************************************************************************
	public static Vector buildTagMap(String fulltextFile, HashMap matchDict) throws IOException, FileNotFoundException
	{
	  log.debug("Entering buildTagMap");
	  
	  // Groups full-text lines into NVPairs named by internal name. With dictionary {From→from,
	  // Subject→subject}, the lines "From: Ann", "Subject: Hi", "there" and a blank line give
	  // (from,"Ann") and (subject,"Hi\nthere").
	  Vector vec = new Vector();
	
	  File ft = new File(fulltextFile);
	  log.debug("buildTagMap: reading fulltextfile=" + fulltextFile);
	  BufferedReader br = new BufferedReader(new FileReader(ft));
		
	  NVPair nvp = null;
	
	  String line;
	  while((line = br.readLine()) != null)
	  {         	                
	 		//consume leading/trailing whitespaces
	 		//get rid of tabs
			line = line.replace('\t',' ');
			line = line.trim();
			
			// check for blank line
			if (line.length() == 0)
			{
				// A blank line closes the pair being built, so text after it can no longer be
				// appended to that pair.
				if (nvp != null)
			    {
					vec.add(nvp);
					nvp = null;
			    }
				continue;
			}
									
			// we have a field name or single value
			int i=line.indexOf(":");
			if (i != -1)
			{
				// Only the text before the first ":" is used as the label, so "Note: a: b" is
				// looked up as "Note".
				String internalName = (String)matchDict.get(line.substring(0,i).trim());
				// is it in the list of tags?
				if (internalName != null) 
				{
					// A new known label stores the open pair before replacing it.
					if (nvp != null)
				    {
						vec.add(nvp);
						nvp = null;
				    }	
					// we previously had a name/value pair, store it in the vector.
					// store the new name/value pair
					nvp = new NVPair(internalName, line.substring(i+1).trim());					
				}
				else
				// we have either a value that goes with a previous name or a value that doesn't go with a name
				{
					if (nvp != null)
				    {
				    	String fieldName = nvp.getName();
						// The check uses the pair's internal name, case-insensitively, so extra
						// lines are dropped after pairs whose internal name is "from" or "to".
						if (!fieldName.equalsIgnoreCase("from") && !fieldName.equalsIgnoreCase("to"))
						{
							// An unknown "x: y" line is appended whole, colon included, as a
							// continuation.
							line = nvp.getValue() + "\n" + line;	
							nvp.setValue(line);
						}
				    }	
					else
					{
						// Text before any known label starts a pair with an empty name.
						nvp = new NVPair ("", line);						
					}
				}	 		
			}
			else
			// no colon found, so add this text to whatever value we have.
			{
				if (nvp != null)
			    {
			    	String fieldName = nvp.getName();
					if (!fieldName.equalsIgnoreCase("from") && !fieldName.equalsIgnoreCase("to"))
					{
					 	line = nvp.getValue() + "\n" + line;
					 	nvp.setValue(line);
					}
					else
					{
						// ignore the text value if it's a from or to name/value pair
					}
			    }	
				else
				{
					nvp = new NVPair("", line);						
				}
			}				
	     }	     	     
		 br.close();
		 // Stores the last pair when the file does not end with a blank line.
		 if (nvp != null)
		 {
		 	vec.add(nvp);
		 }
		 return vec;
	}
	
	//*********************************************************************************
	public static String buildTagMap2(HashMap matchDict)
	{
		log.debug("Entering buildTagMap2");
		// Emits one <tag> per dictionary entry, using the label as both name and internalName and
		// the internal name as value.
		String tagMap = "<tag-map>\n";
		String matchingName = null;
		String internalName = null;
		XMLMapTag tag = new XMLMapTag("", "", "");
		Iterator itr = matchDict.keySet().iterator();
		while (itr.hasNext())
		{
			matchingName = (String)itr.next();
			internalName = (String)matchDict.get(matchingName);
			tag = new XMLMapTag(matchingName, matchingName, internalName);
			tagMap += tag.getXML();			
		}
		tagMap += "</tag-map>\n";
		log.debug("buildTagMap2, exiting");
		return tagMap;	
	}		
	
	//*********************************************************************************
	public static String buildTagMap2 (String fulltextFile, HashMap matchDict)
		 throws IOException, FileNotFoundException
	{
	  // Same grouping as buildTagMap(String, HashMap), but it writes the result straight into a
	  // tag-map XML string.
	  log.debug("Entering buildTagMap2");
	  
	  File ft = new File(fulltextFile);
	  BufferedReader br = new BufferedReader(new FileReader(ft));
	
	  String line;
	  String tagMap = "<tag-map>\n";
	  String matchingName = null;
	  String internalName = null;
	  // Marks that tag holds an entry not yet written; the initial empty tag is never emitted
	  // unless this becomes true.
	  boolean bFieldWithValueFound = false;	  				
	  XMLMapTag tag = new XMLMapTag("", "", "");
	
		while((line = br.readLine()) != null)
		{         	                
		 		//consume leading/trailing whitespaces
		 		//get rid of tabs
				line = line.replace('\t',' ');
				line = line.trim();
				
				// check for blank line
				if (line.length() == 0)
				{
					if (bFieldWithValueFound)
			    	{
						// A blank line writes the open tag and closes it, like the NVPair flush in
						// buildTagMap.
						tagMap += tag.getXML();
						bFieldWithValueFound = false;
			    	}
					continue;
				}
										
				// we have a field name or single value
				int i=line.indexOf(":");
				if (i != -1)
				{
					matchingName = line.substring(0,i).trim();					
					internalName = (String)matchDict.get(matchingName);
					// is it in the list of tags?
					if (internalName != null) 
					{
						if (bFieldWithValueFound)
				    	{
							tagMap += tag.getXML();
							bFieldWithValueFound = false;
				    	}	
						// we previously had a name/value pair, store it in the vector.
						// store the new name/value pair
						tag = new XMLMapTag(matchingName, internalName, line.substring(i+1).trim());
						bFieldWithValueFound = true;
					}
					else
					// we have either a value that goes with a previous name or a value that doesn't go with a name
					{
						if (bFieldWithValueFound)
						{
							String fieldName = tag.getName();
							// Here the check uses the document label, not the internal name, so
							// "From:" lines stop continuation whatever they map to.
							if (!fieldName.equalsIgnoreCase("from") && !fieldName.equalsIgnoreCase("to"))
							{
								// Continuation lines are joined with a space here, unlike the
								// newline used in buildTagMap.
								line = tag.getValue() + " " + line;	
								tag.setValue(line);
							}
						}	
						else
						{
							// just a value, but no name
							tag = new XMLMapTag("", "", line);	
							bFieldWithValueFound = true;			
						}
					}	 		
				}
				else
				// no colon found, so add this text to whatever value we have.
				{
					if (bFieldWithValueFound)
					{
						String fieldName = tag.getName();
						if (!fieldName.equalsIgnoreCase("from") && !fieldName.equalsIgnoreCase("to"))
						{
						 	line = tag.getValue() + " " + line;
						 	tag.setValue(line);
						}
						else
						{
							// ignore the text value if it's a from or to name/value pair
						}
					}	
					else
					{
						// just a value, but no name
						tag = new XMLMapTag("", "", line);	
						bFieldWithValueFound = true;			
					}
				}				
		}
		 
		br.close();
		 
		 // Writes the last open tag before closing the tag-map element.
		 if (bFieldWithValueFound)
		 {
			tagMap += tag.getXML();
		 }
		 tagMap += "</tag-map>\n";
		 log.debug("buildTagMap2, exiting");
		 return tagMap;
	}
	//*********************************************************************************
	public static String match(byte[] fileData, HashMap matchDict) throws Exception
	{	  
		try
		{
			// Same matching as doMatching(String, HashMap) but over in-memory bytes; each pair
			// ends with a space instead of a newline, so the result is "{a}=1 {b}=2 ".
			String matchedPairs = "";
		
			// The bytes are decoded with the platform default charset.
			BufferedReader fileReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(fileData)));								
						
			String line;
	        while ((line = fileReader.readLine()) != null) 
	        {	           
	            line = line.trim();
				line = line.replace('\t',' ');  //get rid of tabs
				int i=line.indexOf(": ");
				// add check for colon inside fieldName, e.g. 'From:: sdfasdfsa', 
				// if two colons, and if lastIndex doesn't equal firstIndex, 
				// then reject that pair.
				if (i == -1 || i != line.lastIndexOf(": ")) continue;
				
				String matchingName = line.substring(0,i).trim();
					
				String matchingValue = line.substring(i+1).trim();
				String internalName = (String)matchDict.get(matchingName);
				if (internalName != null)
				{
					String matchedPair = "{" + internalName + "}=" + matchingValue + " ";
					matchedPairs += matchedPair;
					log.debug("Added " + matchedPair + " to matched pairs");
				}
			}		
			fileReader.close();
			
			if (matchedPairs.length() ==0)
			{
				matchedPairs = null;
			}
			return matchedPairs;
		}
	    catch(Exception ex)
		{
			log.error("Error in Matching.doMatching");
			throw new Exception();
	    }	    
	}
	//*********************************************************************************
	public static String getFormattedDate()
	{
		Date now = new Date();  
		// Formats the current time in the default time zone as two-digit month, day, four-digit
		// year and 24-hour time.
		SimpleDateFormat formatter = new SimpleDateFormat();  
		formatter.applyPattern("MM/dd/yyyy HH:mm:ss");  
		return formatter.format(now);
	 }
	//*********************************************************************************
	 /**
	  *  Used for reading a tag-map Xml document and collecting its internalName/value pairs
	  *  into the two given lists. Returns the number of pairs, or 0 on error.
	  */
	  public static int buildNameAndValueArraysFromXml(String xmlDoc, ArrayList internalTagArray, ArrayList internalValueArray)
	  {
		  try
		  {
			  // Fills the two lists in parallel, so index k in both lists belongs to the same
			  // <tag>.
			  log.debug("buildNameAndValueArraysFromXml 1");
			  NodeList nodeList;
			  NodeList children;
			  Node child;
			  StringReader xmlSr = new StringReader(xmlDoc);
			  DOMParser parser = new DOMParser();
			  parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			  parser.setFeature("http://xml.org/sax/features/validation", false);
			  parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			  parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  parser.parse(new InputSource(xmlSr));
			  Element root = parser.getDocument().getDocumentElement();
			  nodeList = root.getChildNodes() ;
			  for (int i=0;i<nodeList.getLength();i++)
			  {
				  // These checks skip entries without a name before the tag-name test.
				  if (nodeList == null || nodeList.item(i) == null || nodeList.item(i).getNodeName() == null) 
					    continue;		  
				  if ((nodeList.item(i).getNodeName() == null ) || nodeList.item(i).getNodeName().equalsIgnoreCase("null"))
							continue;
						
				  
				  if ((nodeList.item(i).getNodeName()).equalsIgnoreCase("tag")) 
				  {
					  String internalName = "";
					  String value  = "";
					  children = ((Element)nodeList.item(i)).getChildNodes() ;
					  for (int j=0; j<children.getLength();j++)
					  {
						  child = children.item(j);
						  // When a tag has several internalName or value children, the last
						  // non-empty one wins.
						  if (child.getNodeName().equalsIgnoreCase("internalName") && child.hasChildNodes())
						  {
							  internalName = child.getFirstChild().getNodeValue() ;
							  log.debug ("***** internalName from XmlTagMap = "+ internalName);
						  }
						  else if (child.getNodeName().equalsIgnoreCase("value") && child.hasChildNodes() )
						  {
							  value = child.getFirstChild().getNodeValue() ;
							  log.debug ("***** value from XmlTagMap= "+value);
						  }
					  }
					  // A tag missing either its internalName text or its value text is skipped
					  // entirely, so the two lists stay the same length.
					  if (internalName.length()>0 && value.length()>0 )
					  {
						  internalTagArray.add(internalName); 
						  internalValueArray.add(value); 
					  }
				  }
			  }
			  // Returns the list size, which also counts any entries the caller put in before the
			  // call.
			  return 	internalTagArray.size() ;// array count.;
		  }
		  catch(Exception ex)
		  {
			  log.error("Exception in buildNameAndValueArraysFromXml : " + ex.getMessage());
		  }
		  // On a parse error the result is 0, even though the lists may already hold entries from
		  // tags read before the failure.
		  return 0;
	  }
	  
	  /**
	   * Builds a map of internalName to value from a tag-map Xml document.
	   * @return 		the map; empty if nothing was found or the document could not be read
	   */
	public  static HashMap buildInternalNameValueMap(String xmlDataFile) 
	{
		ArrayList internalNameArray = new ArrayList();
		ArrayList valueArray = new ArrayList();
		// Uses the returned count as the number of list entries to copy and as the map's initial
		// capacity; 0 gives an empty map.
		int count = buildNameAndValueArraysFromXml(xmlDataFile, internalNameArray, valueArray);
		HashMap mp = new HashMap(count);
		for (int i=0; i<count; i++)
		{ 
			// If an internal name repeats, the later tag's value replaces the earlier one.
			mp.put(internalNameArray.get(i), valueArray.get(i)); 
		}
		return mp;
	}

}
