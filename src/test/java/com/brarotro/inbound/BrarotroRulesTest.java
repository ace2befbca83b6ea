/*
 * Calls the static helpers of Util, BarcodeMapping, XMLMapTag and InboundConfig directly, without
 * the engine, to pin down the rules that the inbound jobs build on. Barcodes are given as page
 * XML, and the text for matching is written to files in a temporary folder. Each assertion shows
 * the exact output that a small input yields.
 */
package com.brarotro.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the com.brarotro.inbound jobs rest on: barcode picking, dictionary matching, tag-map
 * grouping, the tag-map XML round trip and the config's weights.
 */
public class BrarotroRulesTest
{
  /**
   * Gives each test a fresh folder for the text files that the file-reading matchers need.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Takes the arguments in pairs, a label then its internal name. An odd count throws
   * ArrayIndexOutOfBoundsException on the last label.
   */
  private static HashMap dictionary(String... labelsAndNames)
  {
    HashMap dictionary = new HashMap();
    for (int i = 0; i < labelsAndNames.length; i += 2) {
      dictionary.put(labelsAndNames[i], labelsAndNames[i + 1]);
    }
    return dictionary;
  }

  /**
   * Flattens a tag map of NVPairs into name=value strings so the whole list can be compared in one
   * assertion.
   */
  private static List<String> pairs(List tagMap)
  {
    List<String> pairs = new ArrayList<>();
    for (Object pair : tagMap) {
      pairs.add(((NVPair) pair).getName() + "=" + ((NVPair) pair).getValue());
    }
    return pairs;
  }

  @Test
  public void barcodesArePickedByPrefixAndFieldCount()
  {
    String xml = "<page><barcode>X/1</barcode><barcode>ID+1+2</barcode><barcode>DC/1/2/3</barcode>"
        + "<barcode>ID+7</barcode><barcode>DC/R-1/Confirm</barcode></page>";
    // ID+1+2 has three fields, so the stub pick skips it and takes ID+7.
    assertEquals(Arrays.asList("ID", "7"), Util.getStubBarcode(xml));
    // DC/1/2/3 has four fields, so the confirm pick skips it, while asking for four fields on the
    // next line picks it.
    assertEquals(Arrays.asList("DC", "R-1", "Confirm"), Util.getConfirmBarcode(xml));
    assertEquals(Arrays.asList("DC", "1", "2", "3"), Util.getBarcodeInfo(xml, "DC", "/", 4));
    // With no two-field ID barcode, the result is the single-element list A/B, not an empty list.
    assertEquals(Arrays.asList("A/B"), Util.getStubBarcode("<page><barcode>ID</barcode><barcode>A/B</barcode></page>"));
    assertEquals(Arrays.asList(), Util.getConfirmBarcode(null));
    // The new-document lookup ignores case and returns the barcode as written. A bare DC finds
    // nothing and gives the empty string.
    assertEquals("DC/R-1/Confirm", Util.getNewDocBarcode(xml, "dc/r-1/confirm"));
    assertEquals("", Util.getNewDocBarcode(xml, "DC"));
    assertEquals("X/1", Util.getBarcode(xml));
    String empty = "<page><barcode/><barcode>A</barcode><barcode>B</barcode></page>";
    // An empty barcode element shows up in the list as an empty string, but getBarcode skips it
    // and returns A.
    assertEquals(Arrays.asList("", "A", "B"), Util.getXMLBarcodes(empty));
    assertEquals(Arrays.asList("", "A", "B"), BarcodeMapping.getInstance().getXMLBarcodes(empty));
    assertEquals("A", Util.getBarcode(empty));
    assertEquals(Arrays.asList(), Util.getXMLBarcodes("not xml"));
    // Split keeps trailing empty fields, so a++ gives three parts.
    assertEquals(Arrays.asList("a", "", ""), Util.split("a++", "+"));
  }

  @Test
  public void dictionaryMatchingTakesLinesWithOneColonSpace() throws Exception
  {
    HashMap dictionary = dictionary("Subject", "subj", "Time", "time");
    // Only the Subject and Time lines match. A: b: c holds two colon-spaces, subject is lower
    // case, and a colon followed by a tab still counts.
    String text = "Subject: Hi\nA: b: c\nsubject: lower case\nTime:\t10\nnone here\n";
    assertEquals("{subj}=Hi\n{time}=10\n", Util.doMatching(EngineTest.textFile(folder, text), dictionary));
    // match joins the hits with spaces instead of newlines.
    assertEquals("{subj}=Hi {time}=10 ", Util.match(text.getBytes(), dictionary));
    // With no hit, doMatching returns null rather than an empty string.
    assertNull(Util.doMatching(EngineTest.textFile(folder, "Other: x\n"), dictionary));
    assertEquals("RealCommonReferenceID", Util.loadMatchingDictionary().get("Reference"));
  }

  @Test
  public void tagMapsGroupLinesUnderTheLastLabel() throws Exception
  {
    HashMap dictionary = dictionary("From", "from", "Sender", "to", "Notional", "Notional");
    String text = "Intro line\nFrom: Acme\nsecond from line\nNotional: USD 5\nmore\nUnknown: x\n\nLoose text\nSender: Bo\nnext";
    // Text before the first label goes under an empty name. Lines without a known label join the
    // last labelled value, and a blank line starts a new unnamed entry.
    assertEquals(Arrays.asList("=Intro line", "from=Acme", "Notional=USD 5\nmore\nUnknown: x", "=Loose text", "to=Bo"),
        pairs(Util.buildTagMap(EngineTest.textFile(folder, text), dictionary)));
    // The XML form joins lines with a space, and applies the from/to rule to the label as written.
    Map names = Util.buildInternalNameValueMap(Util.buildTagMap2(EngineTest.textFile(folder, text), dictionary));
    assertEquals(Arrays.asList("Acme", "USD 5 more Unknown: x", "Bo next"), Arrays.asList(names.get("from"), names.get("Notional"),
        names.get("to")));
  }

  @Test
  public void tagMapXmlRoundTripKeepsValuesAndSkipsUnnamedTags()
  {
    // Markup in a value survives the XML round trip. The unnamed tag and the one with an empty
    // value are left out of the map.
    String xml = "<tag-map>\n" + new XMLMapTag("Note", "note", "a <b> & c").getXML() + new XMLMapTag("", "", "loose").getXML()
        + new XMLMapTag("Empty", "empty", "").getXML() + "</tag-map>\n";
    HashMap expected = new HashMap();
    expected.put("note", "a <b> & c");
    assertEquals(expected, Util.buildInternalNameValueMap(xml));
    ArrayList names = new ArrayList(Arrays.asList("earlier"));
    // The three-tag XML gives 2, and a lone opening tag gives 0.
    assertEquals(2, Util.buildNameAndValueArraysFromXml(xml, names, new ArrayList()));
    assertEquals(0, Util.buildNameAndValueArraysFromXml("<tag-map>", new ArrayList(), new ArrayList()));
    XMLMapTag built = new XMLMapTag();
    built.setValue("loose");
    // A tag built empty and given only a value writes the same XML as one built with empty name
    // and label.
    assertEquals(new XMLMapTag("", "", "loose").getXML(), built.getXML());
  }

  @Test
  public void inboundConfigLoadsMatchVariablesAndTheirWeights()
  {
    InboundConfig config = InboundConfig.getInstance();
    List<String> variables = new ArrayList<>();
    for (Object variable : config.getMatchingVariables()) {
      variables.add(((MatchVariable) variable).getVariable() + "=" + ((MatchVariable) variable).getWeight());
    }
    // Only the two listed match variables are loaded, each with its weight.
    assertEquals(Arrays.asList("Party[A]=3", "Notional=5"), variables);
    assertEquals(80, config.getMaxWeight());
    assertEquals(Arrays.asList(true, ":"), Arrays.asList(config.getDemoConfig(), config.getMatchDelimiter()));
  }
}
