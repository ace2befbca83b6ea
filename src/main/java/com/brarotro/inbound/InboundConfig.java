/*
 * Loads the inbound settings from the remote config file "inbound-config.xml" and holds them in
 * one lazily created shared instance. The XML arrives as a string, is parsed by a Xerces DOM
 * parser with validation and external DTD and entity loading turned off, and the root's attributes
 * plus its "match-var" and "paragraph-extraction" elements fill the fields. Max weight is derived
 * from the match variables once they are loaded. A failed load throws IllegalStateException out of
 * the constructor, so getInstance leaves the instance null and the next call tries again.
 */
package com.brarotro.inbound;

import com.brarotro.tools.log4j.Configurator;
import com.brarotro.tools.remote.ConfigFileTool;

import java.io.StringReader;
import java.util.ArrayList;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Load config for Inbound application.
 *
 */
public class InboundConfig {

   private String tagDir;
   private boolean demoConfig = false;
   /**
    * MatchVariable entries, in the order their elements appear in the document.
    */
   private ArrayList matchingVariables = new ArrayList();
   private ArrayList paragraphExtractions = new ArrayList();
   private String delimiter = ":";
   /**
    * Sum of every match variable's weight times ten, set by calculateMaxWeight; it stays 0 when
    * there are no match variables.
    */
   private int maxWeight;
   private static Category log = Category.getInstance(InboundConfig.class.getName());

   /**
    * Declared volatile so that the unlocked null check in getInstance sees a fully built instance.
    */
   static volatile InboundConfig _inst;

   /**
    * Drops the shared instance and builds a new one from the current file. Callers that still hold
    * the old reference keep its values, and if the new load throws, the instance stays null.
    */
   public void reload() {
      _inst = null;
      InboundConfig.getInstance();
   }
   private InboundConfig() {
      loadConfig();
   }
   private void configLog() {
     Configurator.setLog();
   }
   public static InboundConfig getInstance() {
      // The first check skips the lock once an instance exists. The second check, inside the lock,
      // stops two threads that both saw null from each building an instance.
      if (_inst == null) {
         synchronized(InboundConfig.class) {
            if (_inst == null) {
               _inst = new InboundConfig();
            }
         }
      }
      return _inst;
   }

   public String getTagDir() {
      return tagDir;
   }
   public String getMatchDelimiter() {
      return delimiter;
   }
   public int getMaxWeight() {
      return maxWeight;
   }
   public boolean getDemoConfig() {
    return demoConfig;
  }
   public ArrayList getMatchingVariables() {
      return matchingVariables;
   }

   /**
    * Any exception is logged and rethrown, so no partly loaded config is handed out.
    */
   private synchronized void loadConfig() {

      try {

        configLog();

        //
        // Get the XML config as a string
        log.info("Loading inbound config");
        ConfigFileTool tool = new ConfigFileTool();
        String xml = tool.getConfigFile("inbound-config.xml");

        StringReader in = new StringReader(xml);

        DOMParser parser = new DOMParser();
        // Builds every DOM node at parse time instead of expanding nodes lazily as they are
        // visited.
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        parser.setFeature("http://xml.org/sax/features/validation", false);
        // With the external DTD and external entities off, the parse reads only the fetched
        // string.
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.parse(new InputSource(in));

        Document doc;
        Element root;
        Element element;
        NodeList nodeList;

        doc = parser.getDocument();
        // Returning here keeps the defaults: tagDir null, demoConfig false, empty lists and
        // maxWeight 0.
        if(doc == null) {
          log.error("Doc is null! Parsing failed!");
          return;
        }
        root = doc.getDocumentElement();

        // DOM getAttribute returns "" for an absent attribute, so a missing tag-dir gives an empty
        // string, not null.
        this.tagDir = root.getAttribute("tag-dir");
        // Only the exact lowercase "true" turns demo mode on; "TRUE" or a missing attribute leaves
        // it off.
        this.demoConfig = root.getAttribute("demo-config").equals("true");
        // A missing match-delimiter attribute keeps the ":" default.
        if (root.hasAttribute("match-delimiter"))
          this.delimiter = root.getAttribute("match-delimiter");

        log.info("Loading match vars");
        // getElementsByTagName matches elements at any depth below the root, not just its direct
        // children.
        nodeList = root.getElementsByTagName("match-var");
        for (int i = 0; i < nodeList.getLength(); i++) {
          element = (Element) nodeList.item(i);
          // A missing or non-numeric weight throws NumberFormatException, which fails the load.
          int weight = Integer.parseInt(element.getAttribute("weight"));
          String var = element.getAttribute("var");
          log.debug("Adding match var: " + var + " - weight = " + String.valueOf(weight));
          MatchVariable mv = new MatchVariable(var, weight);
          this.matchingVariables.add(mv);
        }
        // Must run after the loop so that every weight is counted.
        this.calculateMaxWeight();

        //
        // Load Paragraph Extractions
        //
        String pi="";
        String pre="";
        String mid="";
        String post="";
        String v1 = "";
        String v2="";

        nodeList = root.getElementsByTagName("paragraph-extraction");
        for(int i=0; i<nodeList.getLength(); i++) {
          element = (Element) nodeList.item(i);
          // Any missing attribute comes back as an empty string, so each extraction is built with
          // six non-null strings.
          pi = element.getAttribute("paragraph-identifier");
          pre = element.getAttribute("before-string");
          mid = element.getAttribute("between-string");
          post = element.getAttribute("after-string");
          v1 = element.getAttribute("var1");
          v2 = element.getAttribute("var2");

          ParagraphExtraction pe = new ParagraphExtraction(pi, pre, mid, post, v1, v2);
          this.paragraphExtractions.add(pe);
        }


        log.info("inbound-config loaded");

      }
      catch (Exception e) {
         log.error("Exception in loadConfig: " + e.getClass() + ": " + e.getMessage());
         // Keeps the original exception as the cause and makes the constructor, and so
         // getInstance, fail.
         throw new IllegalStateException("Cannot load inbound-config.xml", e);
      }
   }
   /**
    * Example: weights 2 and 5 give (2*10)+(5*10) = 70.
    */
   private void calculateMaxWeight() {
     this.maxWeight = 0;
     for(int i=0; i<this.matchingVariables.size(); i++) {
       MatchVariable v = (MatchVariable) matchingVariables.get(i);
       this.maxWeight += (v.getWeight()*10);
     }
     log.debug("MAXWEIGHT = " + maxWeight);
   }


}
