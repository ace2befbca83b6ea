package com.quarodex.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotro.inbound.EngineTest;
import com.quarodex.inbound.descriptor.DocumentDescriptor;
import com.quarodex.inbound.descriptor.DocumentDescriptorException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the com.quarodex.inbound jobs rest on: the OCR descriptor, lower-cased dictionary
 * matching, barcode picking, tag-map grouping and the config's images folder.
 */
public class QuarodexRulesTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void descriptorReadsPagesBarcodesAndTheFirstText() throws Exception
  {
    DocumentDescriptor descriptor = new DocumentDescriptor(QuarodexJobsTest.descriptor("A", "a|###|b|###||###|c", "", "")
        .replace("<text>a", "<zone><barcode>B</barcode></zone><text>a").replace("c</text>", "c</text><text>more</text>"));
    assertEquals(2, descriptor.numberOfPages());
    assertEquals(Arrays.asList("A", "B"), descriptor.getPage(0).getBarcodes());
    assertEquals("a\nb\n\nc", descriptor.getPage(0).getFullText());
    assertEquals("a\nb\n\nc", descriptor.getFullTextFromAllPages());
    assertEquals(1, descriptor.getPages(1, 2).size());
    try {
      new DocumentDescriptor("<document><page>");
      throw new AssertionError("a broken descriptor was read");
    }
    catch (DocumentDescriptorException expected) {
    }
  }

  @Test
  public void dictionaryMatchingIgnoresTheLabelsCase() throws Exception
  {
    HashMap dictionary = Util.loadMatchingDictionary();
    assertEquals("TradeDate", dictionary.get("trade date"));
    String text = "FROM:Acme\nTrade Date : 03/02/2026\nTime: 10:30\nnote: x\n";
    dictionary.put("time", "time");
    assertEquals("{from}=Acme\n{TradeDate}=03/02/2026\n{time}=10:30\n", Util.doMatching(EngineTest.textFile(folder, text), dictionary));
    assertEquals("{TradeDate}=03/02/2026 {time}=10:30 ", Util.match(text.getBytes(), dictionary));
  }

  @Test
  public void barcodesArePickedFromThePagesList()
  {
    LinkedList barcodes = new LinkedList(Arrays.asList("ID+1+2", "DC/7", "ID+3", "DC/7/9"));
    assertEquals(Arrays.asList("ID", "3"), Util.getStubBarcode(barcodes));
    assertEquals(Arrays.asList("DC", "7", "9"), Util.getConfirmBarcode(barcodes));
    assertEquals(Arrays.asList("DC/7"), Util.getStubBarcode(new LinkedList(Arrays.asList("DC/7"))));
    assertEquals(Arrays.asList(), Util.getConfirmBarcode(new LinkedList()));
  }

  @Test
  public void tagMapsGroupLinesUnderLowerCasedLabels() throws Exception
  {
    HashMap dictionary = Util.loadMatchingDictionary();
    List<String> pairs = new ArrayList<>();
    for (Object pair : Util.buildTagMap(EngineTest.textFile(folder, "FROM: Acme\nsecond line\nNOTIONAL: 5\nmore\n\nloose"), dictionary)) {
      pairs.add(pair.toString());
    }
    assertEquals(Arrays.asList("from=Acme", "Notional=5\nmore", "=loose"), pairs);
    HashMap byName = new HashMap();
    byName.put("Notional", "5");
    assertTrue(Util.buildTagMap2(byName).contains("<name><![CDATA[Notional]]></name>\n<internalName>Notional</internalName>\n"));
  }

  @Test
  public void inboundConfigMakesTheImagesFolderAndLoadsTheWeights() throws Exception
  {
    Path images = Paths.get(InboundConfig.getInstance().getInboundFolder());
    try (Stream<Path> paths = Files.walk(images)) {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }
    InboundConfig.getInstance().reload();
    InboundConfig config = InboundConfig.getInstance();
    assertTrue(Files.isDirectory(images));
    assertEquals(Arrays.asList("Party[A]", 3, "Notional", 5, 80), Arrays.asList(((MatchVariable) config.getMatchingVariables().get(0))
        .getVariable(), ((MatchVariable) config.getMatchingVariables().get(0)).getWeight(),
        ((MatchVariable) config.getMatchingVariables().get(1)).getVariable(),
        ((MatchVariable) config.getMatchingVariables().get(1)).getWeight(), config.getMaxWeight()));
  }

  @Test
  public void inboundConfigsThatFailToLoadAreNotHandedOut() throws Exception
  {
    Path config = Paths.get(InboundConfig.class.getResource("/inbound-config.xml").toURI());
    byte[] shipped = Files.readAllBytes(config);
    Files.write(config, new String(shipped).replace("weight=\"5\"", "weight=\"five\"").getBytes());
    try {
      for (Runnable reload : new Runnable[] { () -> InboundConfig.getInstance().reload(),
          () -> com.brarotro.inbound.InboundConfig.getInstance().reload() }) {
        try {
          reload.run();
          throw new AssertionError("a config with a non-numeric weight was handed out");
        }
        catch (IllegalStateException expected) {
        }
      }
    }
    finally {
      Files.write(config, shipped);
    }
    assertEquals(Arrays.asList(80, 80), Arrays.asList(InboundConfig.getInstance().getMaxWeight(),
        com.brarotro.inbound.InboundConfig.getInstance().getMaxWeight()));
  }
}
