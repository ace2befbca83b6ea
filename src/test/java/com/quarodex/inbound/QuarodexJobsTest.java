package com.quarodex.inbound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarotro.docmgr.remote.ResourceBean;
import com.brarotro.inbound.EngineTest;
import com.brarotro.inbound.Scans;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Each com.quarodex.inbound job as the engine runs it, through the example runner and the stand-in
 * server, on scans with their OCR descriptors.
 */
public class QuarodexJobsTest extends EngineTest
{
  /** An OCR descriptor: pairs of barcodes ("a,b") and text ("|###|" for line breaks), one pair a page. */
  static String descriptor(String... barcodesAndTexts)
  {
    String xml = "<!DOCTYPE document [<!ELEMENT document (page*)><!ELEMENT page ANY><!ELEMENT zone ANY>"
        + "<!ELEMENT barcode (#PCDATA)><!ELEMENT text (#PCDATA)>]><document>";
    for (int i = 0; i < barcodesAndTexts.length; i += 2) {
      xml += "<page>";
      for (String barcode : barcodesAndTexts[i].split(",")) {
        xml += barcode.isEmpty() ? "" : "<barcode>" + barcode + "</barcode>";
      }
      xml += "<text>" + barcodesAndTexts[i + 1] + "</text></page>";
    }
    return xml + "</document>";
  }

  /** A new Inbound instance with its image and OCR descriptor saved on it by SaveInboundDocument. */
  private void inbound(String crid, String descriptor) throws Exception
  {
    file(crid + ".tif", Scans.tiff("", "scan of " + crid));
    file(crid + ".xml", descriptor.getBytes());
    engine.exec("document img " + crid + ".tif");
    engine.exec("document ocr " + crid + ".xml");
    engine.exec("instance inb Inbound CommonReferenceID=" + crid + " ImageID=@img ImageOCRTextID=@ocr ImageFilename=" + crid
        + ".tif ImageOCRTextFilename=" + crid + ".xml");
    engine.exec("workitem inb");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.SaveInboundDocument"));
  }

  @Test
  public void saveInboundDocumentMovesStoredDocumentsOntoTheInstance() throws Exception
  {
    inbound("IBD-Q1", descriptor("", "text"));
    HashMap<String, ResourceBean> saved = documents("inb");
    assertEquals(Arrays.asList(saved.get("InboundImage").getId(), saved.get("InboundImage").getId(),
        saved.get("InboundImageText").getId().toString()), Arrays.asList(instance("inb").getValue("DocResId"),
        instance("inb").getDocmgrDoc(), instance("inb").getValue("xmlDocResId")));
    assertEquals(descriptor("", "text"), text(saved.get("InboundImageText")));
    assertFalse(exists(engine.id("img")) || exists(engine.id("ocr")));
  }

  @Test
  public void saveInboundDocumentReadsTheInboundImagesFolder() throws Exception
  {
    file("in-q2.tif", Scans.tiff("", "scan"));
    file("in-q2.xml", descriptor("", "text").getBytes());
    engine.exec("drop in-q2.tif");
    engine.exec("drop in-q2.xml");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-Q2 ImageFilename=in-q2.tif ImageTextFilename=in-q2.xml");
    engine.exec("workitem inb");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.SaveInboundDocument"));
    HashMap<String, ResourceBean> saved = documents("inb");
    ResourceBean image = saved.get("inboundImage");
    ResourceBean text = saved.get("InboundImageText");
    assertArrayEquals(Scans.tiff("", "scan"), image.getFileVersion(1, false).data);
    assertEquals(Arrays.asList(image.getId(), text.getId().toString(), "xml", descriptor("", "text")),
        Arrays.asList(instance("inb").getValue("DocResId"), instance("inb").getValue("xmlDocResId"),
            text.getFileVersion(1, false).extension, text(text)));
    String folder = InboundConfig.getInstance().getInboundFolder();
    assertFalse(Files.exists(Paths.get(folder, "in-q2.tif")) || Files.exists(Paths.get(folder, "in-q2.xml")));
  }

  @Test
  public void saveInboundDocumentFailsOnAMissingFile() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-Q3 ImageFilename=missing.tif ImageTextFilename=missing.xml");
    engine.exec("workitem inb");
    assertEquals(Boolean.FALSE, engine.exec("run com.quarodex.inbound.SaveInboundDocument"));
    assertNull(instance("inb").getValue("DocResId"));
  }

  @Test
  public void barcodeMapping2TakesTheFirstPageWithAStubOrConfirm() throws Exception
  {
    file("stub.xml", descriptor("", "cover", "X+1,ID+55", "stub", "DC/T-Q/Confirm", "confirm").getBytes());
    file("none.xml", descriptor("X/1", "no usable barcode").getBytes());
    engine.exec("document stub stub.xml");
    engine.exec("document none none.xml");
    engine.exec("instance stub Inbound CommonReferenceID=IBD-Q4 xmlDocResId=@stub");
    engine.exec("instance none Inbound CommonReferenceID=IBD-Q5 xmlDocResId=@none");
    engine.exec("instance blank Inbound CommonReferenceID=IBD-Q6 xmlDocResId=\" \"");
    for (String name : new String[] { "stub", "none", "blank" }) {
      engine.exec("workitem " + name);
      assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.BarcodeMapping2"));
    }
    assertEquals(Arrays.asList(2, "ID", "55", null), Arrays.asList(instance("stub").getValue("BarcodeLength"),
        instance("stub").getValue("Barcode0"), instance("stub").getValue("Barcode1"), instance("stub").getValue("Barcode2")));
    assertEquals(Arrays.asList(0, 0), Arrays.asList(instance("none").getValue("BarcodeLength"), instance("blank").getValue("BarcodeLength")));
  }

  @Test
  public void barcodeMapping2FailsOnANonNumericXmlDocResId() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-Q7 xmlDocResId=abc");
    engine.exec("workitem inb");
    assertEquals(Boolean.FALSE, engine.exec("run com.quarodex.inbound.BarcodeMapping2"));
  }

  @Test
  public void matchingReadsTheDescriptorsText() throws Exception
  {
    inbound("IBD-Q8", descriptor("", "Confirmation|###|FROM: Acme Bank|###|second line|###|reference: T-Q8 page 1|###||###|",
        "", "Notional: USD 9.00|###|"));
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.Matching"));
    assertEquals("Confirmation\nFROM: Acme Bank\nsecond line\nreference: T-Q8 page 1\n\nNotional: USD 9.00\n", bag().get("fulltxt"));
    assertEquals("{from}=Acme Bank\n{RealCommonReferenceID}=T-Q8 page 1\n{Notional}=USD 9.00\n", bag().get("matchedtxt"));
    assertEquals("[=Confirmation, from=Acme Bank, RealCommonReferenceID=T-Q8 page 1, Notional=USD 9.00]", bag().get("TagMap").toString());
    assertTrue(((String) bag().get("XMLTagMap")).contains("<name><![CDATA[from]]></name>\n<internalName>from</internalName>\n"
        + "<value><![CDATA[Acme Bank]]></value>"));
    HashMap names = (HashMap) bag().get("internalNamesMap");
    assertEquals(Arrays.asList(3, "T-Q8 page 1"), Arrays.asList(names.size(), names.get("RealCommonReferenceID")));
  }

  @Test
  public void matching2MatchesByBarcodeThenByFullText() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-Q9");
    inbound("IBD-Q9", descriptor("DC/T-Q9/Invoice", "Reference: T-NONE"));
    engine.exec("run com.quarodex.inbound.BarcodeMapping2");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.Matching2"));
    assertEquals(Arrays.asList("Barcode", "T-Q9", "Invoice"), Arrays.asList(instance("inb").getValue("MatchStatus"),
        instance("inb").getValue("RealCommonReferenceID"), instance("inb").getValue("RealDoctype")));
    inbound("IBD-Q10", descriptor("", "Reference: T-Q9 page 2"));
    engine.exec("run com.quarodex.inbound.BarcodeMapping2");
    engine.exec("run com.quarodex.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.Matching2"));
    assertEquals(Arrays.asList("FullText", "T-Q9"), Arrays.asList(instance("inb").getValue("MatchStatus"),
        instance("inb").getValue("RealCommonReferenceID")));
  }

  @Test
  public void preIndexingRanksTradesByMatchingColumns() throws Exception
  {
    engine.exec("instance q5 Trade CommonReferenceID=T-Q5 Party[A]=\"Ivory Bank\" Party[B]=\"Jade Partners\" Notional=8,888,888.00 TradeDate=08/08/2028");
    engine.exec("instance q6 Trade CommonReferenceID=T-Q6 Party[A]=\"Ivory Bank\" Notional=1.00");
    engine.exec("instance q7 Trade CommonReferenceID=T-Q7 Party[A]=\"Slate Union\" Party[B]=\"Jade Partners\" Notional=8888888"
        + " TradeDate=01/01/2027");
    inbound("IBD-Q11", descriptor("", "From: Ivory Bank|###|To: Jade Partners|###|Notional: USD 8,888,888.00|###|Trade Date: 08/08/2028"));
    engine.exec("run com.quarodex.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.PreIndexing"));
    HashMap cridMap = (HashMap) bag().get("CRIDMap");
    assertEquals(Arrays.asList("T-Q5", "T-Q7", "T-Q6"), cridMap.get("KEYS"));
    assertEquals(Arrays.asList(3, 2, 1), cridMap.get("MATCHES"));
    assertEquals("3", bag().get("matchedTradesCount"));
  }

  @Test
  public void setPropBagTicksTheReferenceOfItsBoxInKeys() throws Exception
  {
    engine.exec("instance s1 Trade CommonReferenceID=T-QS1 Party[A]=\"Kite Co\" Party[B]=\"Lark Ltd\"");
    engine.exec("instance s2 Trade CommonReferenceID=T-QS2 Party[A]=\"Kite Co\"");
    inbound("IBD-Q12", descriptor("", "From: Kite Co|###|To: Lark Ltd"));
    engine.exec("run com.quarodex.inbound.Matching");
    engine.exec("run com.quarodex.inbound.PreIndexing");
    assertEquals(Arrays.asList("T-QS1", "T-QS2"), ((HashMap) bag().get("CRIDMap")).get("KEYS"));
    instance("inb").setValue("IndexingCheckbox", new Object[] { "x", "false", "true", "x" });
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.SetPropBag"));
    assertEquals(Arrays.asList("T-QS2", "Manual"), Arrays.asList(instance("inb").getValue("RealCommonReferenceID"),
        instance("inb").getValue("MatchStatus")));
  }

  @Test
  public void setPropBagRunTool2CopiesReferenceAndDoctypeOrDetachesAMissingInstance() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-Q13 RealCommonReferenceID=T-QS1 doctype=Invoice");
    engine.exec("workitem inb");
    assertEquals(Boolean.TRUE, engine.exec("run2 com.quarodex.inbound.SetPropBag"));
    assertEquals(Arrays.asList("T-QS1", "Invoice"), Arrays.asList(bag().get("crid"), bag().get("doctype")));
    instance("inb").remove();
    assertEquals(Boolean.FALSE, engine.exec("run2 com.quarodex.inbound.SetPropBag"));
    assertNull(engine.workitem().getData().getRemoteId());
  }

  @Test
  public void publishConfirm2SavesTheImageOnTheMatchedTrade() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-Q14 DefaultDocSet=false DocType=Trade");
    inbound("IBD-Q14", descriptor("DC/T-Q14/Confirm", "Page one|###|", "", "Page two"));
    engine.exec("run com.quarodex.inbound.BarcodeMapping2");
    engine.exec("run com.quarodex.inbound.Matching2");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.PublishConfirm2 titlePrefix=\"Inbound \" default=true"));
    HashMap<String, ResourceBean> filed = documents("t");
    ResourceBean saved = filed.get("Inbound Confirm");
    assertArrayEquals(Scans.tiff("", "scan of IBD-Q14"), saved.getFileVersion(1, false).data);
    assertEquals("Page one\nPage two", new String(saved.getFullText()));
    assertEquals(Arrays.asList(saved.getId().toString(), saved.getId(), true, "true", "Trade"), Arrays.asList(instance("inb").getValue("RealDocResId"),
        instance("t").getDocmgrDoc(), instance("t").getValue("DefaultDocSet"), instance("t").getValue("InboundReceived"),
        instance("t").getValue("DocType")));
    assertEquals("Page one\nPage two", text(filed.get("Inbound Confirm - full text")));
    assertEquals("", text(filed.get("Inbound Confirm - full text - tag file")));
    assertEquals(3, filed.size());
  }

  @Test
  public void publishConfirm2AddsAVersionAndDeletesTheInboundWhenAsked() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-Q15");
    inbound("IBD-Q15", descriptor("", "First"));
    instance("inb").setValue("RealCommonReferenceID", "T-Q15");
    engine.exec("run com.quarodex.inbound.PublishConfirm2 documentTitle=Confirmation");
    inbound("IBD-Q16", descriptor("", "Second"));
    instance("inb").setValue("RealCommonReferenceID", "T-Q15");
    Integer folder = instance("inb").getDocmgrFolder();
    Integer inbound = engine.id("inb");
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.PublishConfirm2 documentTitle=Confirmation "
        + "createNewVersion=true deleteInboundDocs=true deleteInboundPI=true"));
    ResourceBean saved = documents("t").get("Confirmation");
    assertEquals(Arrays.asList(2, "Second"), Arrays.asList(saved.getCurrentVersion(), new String(saved.getFullText())));
    assertFalse(exists(folder));
    assertEquals(Boolean.FALSE, engine.exec("run com.quarodex.inbound.PublishConfirm2"));
    assertFalse(com.brarotro.scrittura.remote.ProductInstanceStore.STORE.runSearch(List.of("CommonReferenceID"), List.of("="),
        List.of("IBD-Q16"), List.of(), List.of(), 0, -100, "stringmap", false, null).iterator().hasNext());
  }

  @Test
  public void publishStubCopiesTheImageIntoANewStubVersion() throws Exception
  {
    file("stub.tif", Scans.tiff("", "Stub"));
    engine.exec("document stub stub.tif");
    inbound("IBD-Q17", descriptor("ID+1", "Signed stub"));
    instance("inb").setValue("Barcode1", engine.id("stub"));
    assertEquals(Boolean.TRUE, engine.exec("run com.quarodex.inbound.PublishStub"));
    ResourceBean stub = resource(engine.id("stub"));
    assertEquals(2, stub.getCurrentVersion());
    assertArrayEquals(Scans.tiff("", "scan of IBD-Q17"), stub.getFileVersion(2, false).data);
    List<AuditData> audit = AuditTool.getHome().getEntries();
    assertEquals("Updated stub for: " + stub.getId() + ", stub", audit.get(audit.size() - 1).action);
    instance("inb").setValue("Barcode1", "abc");
    assertEquals(Boolean.FALSE, engine.exec("run com.quarodex.inbound.PublishStub"));
    instance("inb").setValue("Barcode1", "999999");
    assertEquals(Boolean.FALSE, engine.exec("run com.quarodex.inbound.PublishStub"));
    assertEquals(2, stub.getCurrentVersion());
  }
}
