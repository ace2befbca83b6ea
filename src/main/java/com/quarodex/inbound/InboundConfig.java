/*
 * Process-wide holder of the inbound settings read from inbound-config.xml: tag directory, demo
 * flag, match delimiter, drop and images folders, weighted match variables and paragraph
 * extraction rules. getInstance lazily builds a single instance with double-checked locking. The
 * private constructor runs loadConfig, which first sets up log4j, then parses the XML with Xerces
 * and fills the fields. A failed load throws IllegalStateException out of getInstance and stores
 * no instance, so the next call tries again. reload drops the current instance and builds a fresh
 * one.
 */
package com.quarodex.inbound;

import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Inbound configuration data from inbound-config.xml
 */
public class InboundConfig 
{
   private String tagDir;
   private boolean demoConfig = false;
   /**
    * Holds MatchVariable objects in document order. getMatchingVariables returns this same list,
    * so callers share it and any change they make shows up here.
    */
   private ArrayList matchingVariables = new ArrayList();
   private ArrayList paragraphExtractions = new ArrayList();
   /**
    * Kept when the config has no match-delimiter attribute.
    */
   private String delimiter = ":";
   /**
    * Ten times the sum of all match variable weights, set by calculateMaxWeight once the variables
    * are loaded.
    */
   private int maxWeight;
   
   private String inboundImagesFolder;
   private String ipDropFolder;
   
   private static Category log = Category.getInstance(InboundConfig.class.getName());
   
   /**
    * Declared volatile so the unlocked read in getInstance sees a fully constructed instance; null
    * means not yet loaded, or cleared by reload.
    */
   static volatile InboundConfig _inst;
 
   
   public void reload()
   {
      // Clearing the field first forces getInstance to build a new instance; threads already
      // holding the old one keep using it. If the new load fails, the exception propagates and
      // _inst stays null.
      _inst = null;
      getInstance();   
   }
   

   private void configLog()
   {
       // if already configured, just return
       if( log.getAllAppenders().hasMoreElements() ) return;
       try {
            // Reads log4j.config through ConfigFileTool, removes the root appenders and applies
            // the properties. Any failure, including a missing file, falls back to
            // SingletonLogConfig.
            ConfigFileTool cft = new ConfigFileTool();
            String log4jstr = cft.getConfigFile("log4j.config");
            Properties log4jprops = new Properties();
            log4jprops.load(new ByteArrayInputStream( log4jstr.getBytes() ));
            log.getRoot().removeAllAppenders();
            PropertyConfigurator.configure(log4jprops);
       } catch(Exception e) {
            SingletonLogConfig.getInstance();
            log.info("No >>log4j.config<< config file found, unsing basic log4j.configuration");
       }
   }

   private InboundConfig()
   {
      loadConfig();
   }
   
   public static InboundConfig getInstance()
   {
      // The first check avoids taking the lock once an instance exists; the second, inside the
      // lock, keeps two racing threads from building two instances.
      if (_inst == null)
      {
         synchronized(InboundConfig.class)
         {
            if (_inst == null)
            {
               // The field is assigned only after the constructor returns, so a load that throws
               // leaves it null.
               _inst = new InboundConfig();
            }
         }
      }
      return _inst;
   }
   
   
   public String getTagDir()
   {
      return tagDir;
   }

   public String getMatchDelimiter()
   {
      return delimiter;
   }

   public int getMaxWeight()
   {
      return maxWeight;
   }

   public boolean getDemoConfig()
   {
      return demoConfig;
   }

   
   public ArrayList getMatchingVariables() 
   { return matchingVariables; }
   
   public String getInboundFolder() 
   { return inboundImagesFolder; }
   
   public String getIPDropFolder() 
   { return ipDropFolder; }
   
   
   /**
    * Any exception is logged and rethrown, so no instance is created from a partly loaded config,
    * for example one whose images folder is unreadable.
    */
   private synchronized void loadConfig()
   {
       try {
            // Logging is configured before the first log call, so the load messages use the
            // configured appenders.
            configLog();
            log.info("Loading inbound config");
            ConfigFileTool cft = new ConfigFileTool();
            String config = cft.getConfigFile("inbound-config.xml");
      
            StringReader sr = new StringReader(config);
            DOMParser parser = new DOMParser ();
            // Turning off deferred node expansion builds the full DOM at once. Turning off
            // validation and external DTD loading lets the file parse without any DTD being
            // fetched.
            parser.setFeature ("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature ("http://xml.org/sax/features/validation", false);
            parser.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // do not resolve external entities
            parser.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource( sr ));
                        
            Document doc = parser.getDocument ();
            // When no document is produced, the method returns without throwing, so the instance
            // is still created with tagDir and both folders null and no match variables or
            // extractions.
            if( doc == null ) {
                log.error("Doc is null! Parsing failed!");
                return;
            }
            
            Element el = doc.getDocumentElement();
            // DOM getAttribute returns "" for a missing attribute, so tagDir, ip-drop-folder and
            // inbound-images-folder become empty strings rather than null.
            tagDir = el.getAttribute("tag-dir");
            String demostr = el.getAttribute("demo-config");
            // Only the exact lowercase value "true" turns demo mode on; "TRUE", any other value,
            // or a missing attribute leaves it off.
            demoConfig = demostr.equals("true");
            // The hasAttribute check is needed because getAttribute would return "" and replace
            // the ":" default with an empty delimiter.
            if (el.hasAttribute("match-delimiter"))
               delimiter = el.getAttribute("match-delimiter");
            this.ipDropFolder = el.getAttribute("ip-drop-folder");
            this.inboundImagesFolder = el.getAttribute("inbound-images-folder");
            // A missing images folder is created. A folder that cannot be created or read fails
            // the load.
            File imgdirFile = new File(inboundImagesFolder);
            if( !imgdirFile.exists() )
               if( !imgdirFile.mkdirs() ) 
                  throw new Exception("Cannot create inbound-images-folder '" +inboundImagesFolder+ "', permission denied.");
            if( !imgdirFile.canRead() ) 
               throw new Exception("No read access to inbound-images-folder '" +inboundImagesFolder+ "'");
            
            
            log.info("Loading match vars");
            // getElementsByTagName finds match-var elements at any depth below the root, in
            // document order.
            NodeList nl = el.getElementsByTagName("match-var");
            int weight = 0;
            String var = "";
            for( int i=0; i<nl.getLength(); i++ ) {
               Node n = nl.item(i);
               Element curel = (Element)n;
               // A missing or non-numeric weight throws NumberFormatException, which fails the
               // load.
               weight = Integer.parseInt(curel.getAttribute("weight"));
               var = curel.getAttribute("var");
               log.debug("Adding match var: " + var  + " - weight = " + String.valueOf(weight));
               MatchVariable mv = new MatchVariable(var, weight);
               matchingVariables.add(mv);
            }
            // Runs after every match-var element has been read, so maxWeight covers the full list.
            calculateMaxWeight();
            
            // load the paragraph extractions
            nl = el.getElementsByTagName("paragraph-extraction");
            String paragraph_id = "";
            String before_str = "";
            String between_str = "";
            String after_str = "";
            String v1 = "";
            String v2 = "";
           
            for( int i=0; i<nl.getLength(); i++ ) {
               Node n = nl.item(i);
               Element curel = (Element)n;
               paragraph_id = curel.getAttribute("paragraph-identifier");
               before_str = curel.getAttribute("before-string");
               between_str = curel.getAttribute("between-string");
               after_str = curel.getAttribute("after-string");
               v1 = curel.getAttribute("var1");
               v2 = curel.getAttribute("var2");
               
               ParagraphExtraction pe = new ParagraphExtraction(paragraph_id, before_str, between_str, after_str, v1, v2);
               paragraphExtractions.add(pe);
            }
            log.info("inbound-config loaded");
        } catch (Exception e) {
            log.error( "Exception in loadConfig: " +e.getClass()+ ": " + e.getMessage());
            // The original exception is kept as the cause, so callers of getInstance see why the
            // load failed.
            throw new IllegalStateException("Cannot load inbound-config.xml", e);
        }
    }

   private void calculateMaxWeight() 
   {
      // Sums weight times ten over all match variables. For example, weights 2 and 5 give 20 + 50
      // = 70; with no variables the result stays 0.
      maxWeight = 0;
      for (int i = 0; i < matchingVariables.size(); i++)
      {
         MatchVariable mv = (MatchVariable)matchingVariables.get(i);
         maxWeight += (mv.getWeight() * 10);
      }
      log.debug("MAXWEIGHT = " + maxWeight);
   }
  
}
