/*
 * Drives each com.brarotro.inbound job through the engine from EngineTest. A test builds
 * documents, instances and a workitem with engine.exec lines, runs a job by class name, and checks
 * the Boolean or exception object that exec returns. It then checks what the job left in the bag,
 * on the instance, in the document store, in the audit log or in the sent tickets. The inbound
 * helper saves a scan as the instance's InboundDoc first, so the matching and publishing tests can
 * chain jobs in workflow order: BarcodeMapping2, Matching, then Matching2, PreIndexing or a
 * publishing job. Failure paths are reached by leaving out a resid or a field, or by breaking JNDI
 * with withoutJndi, and the tests then check that nothing was moved, written or sent.
 */
package com.brarotro.inbound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarotro.docmgr.remote.ResourceBean;
import com.brarotro.tools.remote.AuditData;
import com.brarotro.tools.remote.AuditTool;
import com.brarotro.tools.tiff.TiffImage;
import com.brarotro.workflow.remote.AuditRollbackException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.naming.Context;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Each com.brarotro.inbound job as the engine runs it, through the example runner and the
 * stand-in server.
 */
public class BrarotroJobsTest extends EngineTest
{
  /** A scanned document saved on a new Inbound instance as its InboundDoc, the workitem on it. */
  private void inbound(String crid, byte[] scan) throws Exception
  {
    // The scan is written as a file and loaded as document scan, and the instance refers to it as
    // @scan, so these lines must run in this order.
    file(crid + ".tif", scan);
    engine.exec("document scan " + crid + ".tif");
    engine.exec("instance inb Inbound CommonReferenceID=" + crid + " DocResId=@scan Filename=" + crid + ".tif");
    engine.exec("workitem inb");
    // Every test built on this helper starts with the scan already moved into the instance's
    // InboundDoc, so a FALSE here stops the test before its own job runs.
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc"));
  }

  /** Runs a scenario line while JNDI names a context factory that is not there, so no lookup succeeds. */
  private Object withoutJndi(String line) throws Exception
  {
    // The old value is kept so the finally block can restore it. Null means the property was
    // unset, and clearProperty reproduces that because System.setProperty rejects a null value.
    String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
    // Naming a factory class that cannot be loaded makes a new InitialContext lookup fail for the
    // length of this one exec line, which is how the tests reach the branches for a missing ticket
    // queue.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "no.such.ContextFactory");
    try {
      return engine.exec(line);
    }
    finally {
      if (factory == null) {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
      }
      else {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
      }
    }
  }

  /**
   * Decodes one page of TIFF bytes to an image, so the rotation test can compare sizes and pixels.
   * The page argument is a zero-based index into pages.
   */
  private static BufferedImage page(byte[] tiff, int page) throws Exception
  {
    TiffImage image = new TiffImage();
    image.ReadTiff(tiff);
    return (BufferedImage) ((IIOImage) image.pages.get(page)).getRenderedImage();
  }

  /**
   * The three scans cover three outcomes. An ID+ barcode gives type stub, with its second field as
   * stubid. A DC/ barcode on the second page gives type confirm, with its second and third fields.
   * A scan without barcodes leaves type as the empty string.
   */
  @Test
  public void barcodeMappingTypesAScanByItsBarcodes() throws Exception
  {
    file("stub.tif", Scans.tiff("ID+42", "Stub"));
    file("confirm.tif", Scans.tiff("", "Cover", "DC/T-7/Invoice", "Last page"));
    file("letter.tif", Scans.tiff("", "Letter"));
    engine.exec("document stub stub.tif");
    engine.exec("document confirm confirm.tif");
    engine.exec("document letter letter.tif");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-BM");
    // The job reads its scan from the workitem's resid, so each later workitem line points the
    // same instance at another document.
    engine.exec("workitem inb resid=@stub");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.BarcodeMapping"));
    assertEquals(Arrays.asList("stub", "42"), Arrays.asList(bag().get("type"), bag().get("stubid")));
    engine.exec("workitem inb resid=@confirm");
    engine.exec("run com.brarotro.inbound.BarcodeMapping");
    assertEquals(Arrays.asList("confirm", "T-7", "Invoice"), Arrays.asList(bag().get("type"), bag().get("confirm"), bag().get("doctype")));
    engine.exec("workitem inb resid=@letter");
    engine.exec("run com.brarotro.inbound.BarcodeMapping");
    assertEquals("", bag().get("type"));
  }

  /**
   * Without a resid, exec returns an AuditRollbackException object instead of throwing it, and the
   * bag's type still reads the empty string.
   */
  @Test
  public void barcodeMappingWithoutResidRollsBack() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-BM0");
    engine.exec("workitem inb");
    assertTrue(engine.exec("run com.brarotro.inbound.BarcodeMapping") instanceof AuditRollbackException);
    assertEquals("", bag().get("type"));
  }

  /**
   * The scan has three pages, and the DC barcodes sit on the second and third.
   */
  @Test
  public void barcodeMapping2RecordsTheFirstConfirmBarcode() throws Exception
  {
    inbound("IBD-BC", Scans.tiff("", "Cover", "DC/T-21/Confirm", "Confirm", "DC/T-22/Other", "Copy"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.BarcodeMapping2"));
    // Only the first DC barcode counts, so T-21 and Confirm are kept even though T-22 follows.
    // BarcodeLength 3 is the field count of DC/T-21/Confirm, TiffPages 3 is the page count, and
    // BatchDelete is the string false because splitting was not asked for.
    assertEquals(Arrays.asList("DC", "T-21", "Confirm", 3, 3, "false"), Arrays.asList(instance("inb").getValue("Barcode0"),
        instance("inb").getValue("Barcode1"), instance("inb").getValue("Barcode2"), instance("inb").getValue("BarcodeLength"),
        instance("inb").getValue("TiffPages"), instance("inb").getValue("BatchDelete")));
  }

  @Test
  public void barcodeMapping2SplitsABatchIntoDocumentsAndTickets() throws Exception
  {
    // Five pages, in which each non-empty barcode opens a new document and an empty one continues
    // the current one, so the pages group as a1 a2, b1 b2 and c1.
    inbound("IBD-SPLIT", Scans.tiff("DOC-A", "a1", "", "a2", "DOC-B", "b1", "", "b2", "DOC-C", "c1"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.BarcodeMapping2 enableBarcodeSplitting=TRUE"));
    // After a split, the batch is marked for deletion with the string true, and BarcodeLength
    // reads 0.
    assertEquals("true", instance("inb").getValue("BatchDelete"));
    assertEquals(0, instance("inb").getValue("BarcodeLength"));
    // The job sends one ticket for each split document, in page order.
    List<String> tickets = engine.tickets();
    assertEquals(3, tickets.size());
    List<List<String>> pages = Arrays.asList(Arrays.asList("a1", "a2"), Arrays.asList("b1", "b2"), Arrays.asList("c1"));
    for (int i = 0; i < 3; i++) {
      // Pulls the number after {DocResId}= out of the ticket text. (?s) lets .* cross the ticket's
      // newlines, and the group keeps only the digits, so a line {DocResId}=17 gives 17.
      String id = tickets.get(i).replaceAll("(?s).*\\{DocResId\\}=(\\d+)\n.*", "$1");
      ResourceBean document = resource(id);
      // Index 9 holds the file name, batchdoc1.tif, batchdoc2.tif and so on in ticket order. The
      // parent folder is the one whose index 0 is ImportFolder.
      assertEquals("batchdoc" + (i + 1) + ".tif", document.getIndex(9));
      assertEquals("ImportFolder", resource(document.getParentId()).getIndex(0));
      TiffImage split = new TiffImage();
      split.ReadTiff(document.getFileVersion(1, false).data);
      List<String> texts = new ArrayList<>();
      // Reading back each page's text checks both how the pages were grouped and their order
      // inside each split document.
      for (int page = 0; page < split.pages.size(); page++) {
        texts.add(split.getText(page));
      }
      assertEquals(pages.get(i), texts);
      assertTrue(tickets.get(i).contains("{Filename}=New Document\n"));
    }
  }

  @Test
  public void barcodeMapping2SplittingFailsWhenTheTicketQueueIsNotFound() throws Exception
  {
    inbound("IBD-SPLIT0", Scans.tiff("DOC-A", "a1", "DOC-B", "b1"));
    // When the queue lookup fails, exec returns FALSE and BatchDelete stays unset, so the batch is
    // not marked for deletion.
    assertEquals(Boolean.FALSE, withoutJndi("run com.brarotro.inbound.BarcodeMapping2 enableBarcodeSplitting=TRUE"));
    assertNull(instance("inb").getValue("BatchDelete"));
  }

  @Test
  public void createInboundPISendsOneTicketFromTheTemplate() throws Exception
  {
    file("fax.tif", Scans.tiff("", "Fax"));
    engine.exec("document fax fax.tif");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-CP");
    engine.exec("workitem inb resid=@fax");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.CreateInboundPI"));
    List<String> tickets = engine.tickets();
    assertEquals(1, tickets.size());
    String ticket = tickets.get(0);
    // Ticket lines have the form {name}=value, each ending in a newline, and ProductType must be
    // the first line.
    assertTrue(ticket, ticket.startsWith("{ProductType}=Inbound\n"));
    // The new reference is IBD followed by exactly 15 digits, and TradeDate has the two, two and
    // four digit form.
    assertTrue(ticket, ticket.matches("(?s).*\\{CommonReferenceID\\}=IBD\\d{15}\n.*"));
    assertTrue(ticket, ticket.matches("(?s).*\\{TradeDate\\}=\\d\\d/\\d\\d/\\d{4}\n.*"));
    // The fax document's alias gives both the Filename value and, through engine.id, the DocResId
    // value.
    for (String line : new String[] { "{Trader}=unknown", "{Party[B]}=Inbound", "{Filename}=fax", "{DocResId}=" + engine.id("fax") }) {
      assertTrue(ticket, ticket.contains(line + "\n"));
    }
    // Trader is filled with unknown rather than left empty.
    assertFalse(ticket, ticket.contains("{Trader}=\n"));
  }

  @Test
  public void createInboundPIWithoutResidOrTicketQueueRollsBackAndSendsNothing() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-CP0");
    engine.exec("workitem inb");
    // The first failure comes from the missing resid. After a resid is added, the missing queue
    // gives the same rollback object, and the empty ticket list shows neither attempt sent
    // anything.
    assertTrue(engine.exec("run com.brarotro.inbound.CreateInboundPI") instanceof AuditRollbackException);
    file("fax.tif", Scans.tiff("", "Fax"));
    engine.exec("document fax fax.tif");
    engine.exec("workitem inb resid=@fax");
    assertTrue(withoutJndi("run com.brarotro.inbound.CreateInboundPI") instanceof AuditRollbackException);
    assertTrue(engine.tickets().isEmpty());
  }

  @Test
  public void inboundSetDocmgrDocSavesTheScanOnTheInstance() throws Exception
  {
    file("scan.tif", Scans.tiff("DC/T-1/Confirm", "Page one\n"));
    engine.exec("document scan scan.tif");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-SD DocResId=@scan Filename=scan.tif");
    engine.exec("workitem inb");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc setStandardTiff=true"));
    // One id ends up in three places: DocResId on the instance, resid in the bag, and the
    // instance's docmgr document. The original scan resource no longer exists afterwards.
    ResourceBean doc = documents("inb").get("InboundDoc");
    assertEquals(Arrays.asList(doc.getId(), doc.getId(), doc.getId()),
        Arrays.asList(instance("inb").getValue("DocResId"), bag().get("resid"), instance("inb").getDocmgrDoc()));
    assertFalse(exists(engine.id("scan")));
    TiffImage stored = new TiffImage();
    stored.ReadTiff(doc.getFileVersion(1, false).data);
    // With setStandardTiff=true the image is rewritten. The test checks that the first page's TIFF
    // field 259 reads 4 and that the page's OCR text survives the rewrite.
    assertEquals(4, TIFFDirectory.createFromMetadata(((IIOImage) stored.pages.get(0)).getMetadata()).getTIFFField(259).getAsInt(0));
    assertEquals("Page one\n", stored.getText(0));
    // The stored version keeps the extension tif.
    assertEquals("tif", doc.getFileVersion(1, false).extension);
  }

  @Test
  public void inboundSetDocmgrDocRefusesOtherProductsAndMissingDocResId() throws Exception
  {
    file("scan.tif", Scans.tiff("", "x"));
    engine.exec("document scan scan.tif");
    engine.exec("instance t Trade CommonReferenceID=T-SD DocResId=@scan");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-SD0");
    engine.exec("workitem t");
    // A Trade instance is refused even though it has a DocResId.
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc"));
    engine.exec("workitem inb");
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc"));
    // Both refusals leave the scan resource in place, so neither case moved it.
    assertTrue(exists(engine.id("scan")));
  }

  @Test
  public void inboundTiffRotaterAddsARotatedVersion() throws Exception
  {
    inbound("IBD-ROT", Scans.tiff("", "Turn me"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.InboundTiffRotater degrees=90"));
    ResourceBean doc = documents("inb").get("InboundDoc");
    // Rotation adds version 2 and leaves version 1 as it was, so the page can be read before and
    // after the turn.
    assertEquals(2, doc.getCurrentVersion());
    BufferedImage before = page(doc.getFileVersion(1, false).data, 0);
    BufferedImage after = page(doc.getFileVersion(2, false).data, 0);
    // A 90 degree turn swaps the sides, so a 48 by 32 page becomes 32 by 48.
    assertEquals(Arrays.asList(48, 32, 32, 48), Arrays.asList(before.getWidth(), before.getHeight(), after.getWidth(), after.getHeight()));
    // The black pixel at the top left ends up at x 31 of the top row, and the new top left is
    // white. Mapping (0,0) of a page 32 high to (31,0) is a clockwise quarter turn.
    assertEquals(0xFF000000, before.getRGB(0, 0));
    assertEquals(0xFF000000, after.getRGB(31, 0));
    assertEquals(0xFFFFFFFF, after.getRGB(0, 0));
  }

  @Test
  public void inboundTiffRotaterRefusesDegreesItCannotTurnBy() throws Exception
  {
    inbound("IBD-ROT0", Scans.tiff("", "Turn me"));
    // A value that is not a number and an angle of 45 both return FALSE, and neither adds a
    // version.
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.InboundTiffRotater degrees=right"));
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.InboundTiffRotater degrees=45"));
    assertEquals(1, documents("inb").get("InboundDoc").getCurrentVersion());
  }

  @Test
  public void storeFullTextStoresThePagesText() throws Exception
  {
    file("scan.tif", Scans.tiff("", "Page one\n", "", "Page two\n"));
    engine.exec("document scan scan.tif");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-FT");
    engine.exec("workitem inb resid=@scan");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.StoreFullText"));
    // The stored full text is the pages' texts joined in order, with no separator beyond each
    // page's own trailing newline.
    assertEquals("Page one\nPage two\n", new String(resource(engine.id("scan")).getFullText()));
    file("other.tif", Scans.tiff("", "Other\n"));
    engine.exec("document other other.tif");
    // When the workitem already carries fulltxt, the job still returns TRUE but stores no full
    // text on the resource.
    engine.exec("workitem inb resid=@other fulltxt=given");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.StoreFullText"));
    assertNull(resource(engine.id("other")).getFullText());
  }

  /**
   * These are the expectations shared by Matching and MatchingCheck on the same two-page scan: the
   * full text, the {name}=value lines found, the tag map in page order, its XML form, and the map
   * of five named values.
   */
  private void assertMatched() throws Exception
  {
    assertEquals(confirm("T-M1", "Acme Bank", "Bright Capital", "1,500,000.00") + "Signed\n", bag().get("fulltxt"));
    // Only labelled lines become {name}=value lines. The reference keeps the rest of its line, so
    // its value is T-M1 page 1.
    assertEquals("{from}=Acme Bank\n{to}=Bright Capital\n{RealCommonReferenceID}=T-M1 page 1\n{Notional}=USD 1,500,000.00\n"
        + "{TradeDate}=03/02/2026\n", bag().get("matchedtxt"));
    // Entries with an empty name hold text outside any label, here the heading before the first
    // label and the second page's Signed.
    assertEquals("[=Confirmation of trade, from=Acme Bank, to=Bright Capital, RealCommonReferenceID=T-M1 page 1, "
        + "Notional=USD 1,500,000.00, TradeDate=03/02/2026, =Signed]", bag().get("TagMap").toString());
    assertTrue(((String) bag().get("XMLTagMap")).contains("<internalName>RealCommonReferenceID</internalName>\n<value><![CDATA[T-M1 page 1]]>"));
    HashMap names = (HashMap) bag().get("internalNamesMap");
    // The five entries are the five labelled values; the unnamed entries are not in this map.
    assertEquals(Arrays.asList(5, "Acme Bank", "USD 1,500,000.00"), Arrays.asList(names.size(), names.get("from"), names.get("Notional")));
  }

  @Test
  public void matchingPutsTheTextAndItsTagMapsInTheBag() throws Exception
  {
    inbound("IBD-M1", Scans.tiff("", confirm("T-M1", "Acme Bank", "Bright Capital", "1,500,000.00"), "", "Signed\n"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.Matching"));
    assertMatched();
  }

  @Test
  public void matchingCheckPutsTheTextAndItsTagMapsInTheBag() throws Exception
  {
    inbound("IBD-MC", Scans.tiff("", confirm("T-M1", "Acme Bank", "Bright Capital", "1,500,000.00"), "", "Signed\n"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.MatchingCheck"));
    assertMatched();
  }

  @Test
  public void withoutOcrTextMatchingFallsBackWhereMatchingCheckFails() throws Exception
  {
    // A null text gives a page without OCR text. MatchingCheck treats that as a failure, while
    // Matching returns TRUE with an empty text, a fixed message and an empty tag map.
    inbound("IBD-NOTXT", Scans.tiff("", null));
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.MatchingCheck"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.Matching"));
    assertEquals(Arrays.asList("", "No matched Name/Value pairs were found in this document.", new Vector()),
        Arrays.asList(bag().get("fulltxt"), bag().get("matchedtxt"), bag().get("TagMap")));
  }

  @Test
  public void matching2MatchesByBarcodeThenByFullText() throws Exception
  {
    // Both trades exist, so the barcode reference T-M2 and the text reference T-M3 can each be
    // found.
    engine.exec("instance t2 Trade CommonReferenceID=T-M2");
    engine.exec("instance t3 Trade CommonReferenceID=T-M3");
    inbound("IBD-M2", Scans.tiff("DC/T-M2/Confirm", "Reference: T-M3\n"));
    engine.exec("run com.brarotro.inbound.BarcodeMapping2");
    engine.exec("run com.brarotro.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.Matching2"));
    // When the barcode names an existing trade, MatchStatus is Barcode and the barcode reference
    // wins over the text's T-M3.
    assertEquals(Arrays.asList("Barcode", "T-M2", "Confirm"), Arrays.asList(instance("inb").getValue("MatchStatus"),
        instance("inb").getValue("RealCommonReferenceID"), instance("inb").getValue("RealDoctype")));

    // T-NONE names no trade, so the job falls back to the full text. Its T-M3 page 1 resolves to
    // T-M3, and MatchStatus becomes FullText.
    inbound("IBD-M3", Scans.tiff("DC/T-NONE/Confirm", "Reference: T-M3 page 1\n"));
    engine.exec("run com.brarotro.inbound.BarcodeMapping2");
    engine.exec("run com.brarotro.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.Matching2"));
    assertEquals(Arrays.asList("FullText", "T-M3"), Arrays.asList(instance("inb").getValue("MatchStatus"),
        instance("inb").getValue("RealCommonReferenceID")));

    inbound("IBD-M4", Scans.tiff("", "Reference: T-NONE\n"));
    engine.exec("run com.brarotro.inbound.BarcodeMapping2");
    engine.exec("run com.brarotro.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.Matching2"));
    // When neither source names an existing trade, MatchStatus stays null, yet
    // RealCommonReferenceID still takes the text's T-NONE.
    assertEquals(Arrays.asList(null, "T-NONE"), Arrays.asList(instance("inb").getValue("MatchStatus"),
        instance("inb").getValue("RealCommonReferenceID")));
  }

  @Test
  public void preIndexingRanksTradesByTheTermsTheyMatch() throws Exception
  {
    // T-P1 agrees with the scan on all four terms, which gives 4.
    engine.exec("instance p1 Trade CommonReferenceID=T-P1 Party[A]=\"Quill Bank\" Party[B]=\"Rowan Capital\" Notional=7,777,777.00 TradeDate=07/07/2027");
    // T-P2 agrees only on Quill Bank, which gives 1.
    engine.exec("instance p2 Trade CommonReferenceID=T-P2 Party[A]=\"Quill Bank\" Party[B]=Nobody Notional=1.00 TradeDate=01/01/2027");
    // T-P3 agrees on Rowan Capital and the trade date, and also on the notional even though USD
    // 7777777 is written without commas or decimals, which gives 3.
    engine.exec("instance p3 Trade CommonReferenceID=T-P3 Party[A]=Nobody Party[B]=\"Rowan Capital\" Notional=\"USD 7777777\" TradeDate=07/07/2027");
    inbound("IBD-PI", Scans.tiff("", "From: Quill Bank\nTo: Rowan Capital\nNotional: USD 7,777,777.00\nTrade Date: 07/07/2027\n"));
    engine.exec("run com.brarotro.inbound.Matching");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.PreIndexing"));
    HashMap expected = new HashMap();
    expected.put("T-P1", 4);
    expected.put("T-P3", 3);
    expected.put("T-P2", 1);
    assertEquals(expected, bag().get("CRIDMap"));
    // mapKeys lists the references from the most matched terms to the fewest.
    assertEquals(Arrays.asList("T-P1", "T-P3", "T-P2"), bag().get("mapKeys"));
  }

  @Test
  public void setPropBagConfirmsAnEnteredOrTickedReference() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-SP Party[A]=\"Umber Trust\"");
    engine.exec("instance entered Inbound CommonReferenceID=IBD-SP1 RealCommonReferenceID=T-SP");
    engine.exec("workitem entered");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.SetPropBag"));
    // A reference typed into RealCommonReferenceID that names an existing trade is accepted with
    // MatchStatus Manual.
    assertEquals("Manual", instance("entered").getValue("MatchStatus"));

    inbound("IBD-SP2", Scans.tiff("", "From: Umber Trust\n"));
    engine.exec("run com.brarotro.inbound.Matching");
    engine.exec("run com.brarotro.inbound.PreIndexing");
    // The tick list holds true only at its second entry. With this tick the job sets
    // RealCommonReferenceID to T-SP and MatchStatus to Manual.
    instance("inb").setValue("IndexingCheckbox", new Object[] { "x", "true", "x" });
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.SetPropBag"));
    assertEquals(Arrays.asList("T-SP", "Manual"), Arrays.asList(instance("inb").getValue("RealCommonReferenceID"),
        instance("inb").getValue("MatchStatus")));
  }

  @Test
  public void setPropBagRunTool2CopiesReferenceAndDoctype() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-SP3 RealCommonReferenceID=T-SP doctype=Confirm");
    engine.exec("workitem inb");
    // run2 copies RealCommonReferenceID to crid and doctype to doctype in the bag.
    assertEquals(Boolean.TRUE, engine.exec("run2 com.brarotro.inbound.SetPropBag"));
    assertEquals(Arrays.asList("T-SP", "Confirm"), Arrays.asList(bag().get("crid"), bag().get("doctype")));
    engine.exec("instance bare Inbound CommonReferenceID=IBD-SP4 RealCommonReferenceID=T-SP");
    engine.exec("workitem bare");
    // Without doctype the job returns FALSE and leaves crid unset.
    assertEquals(Boolean.FALSE, engine.exec("run2 com.brarotro.inbound.SetPropBag"));
    assertNull(bag().get("crid"));
  }

  @Test
  public void publishConfirmFilesTheDocumentAndItsTextsInTheTradeFolder() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-PC");
    file("scan.tif", Scans.tiff("", "From: Acme Bank\n"));
    engine.exec("document scan scan.tif");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-PC DocResId=@scan Filename=scan.tif");
    engine.exec("workitem inb crid=T-PC doctype=Confirm");
    engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc");
    engine.exec("run com.brarotro.inbound.Matching");
    // The source resid is read before publishing because the job deletes that resource.
    Integer source = (Integer) bag().get("resid");
    byte[] scanned = resource(source).getFileVersion(1, false).data;
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.PublishConfirm"));
    HashMap<String, ResourceBean> filed = documents("t");
    // Four documents are filed: the scan itself with its bytes unchanged, the XML tag map, the
    // {name}=value lines, and a document whose full text is the OCR text.
    assertEquals(4, filed.size());
    ResourceBean returned = filed.get("Confirm - Returned");
    assertEquals("tif", returned.getFileVersion(1, false).extension);
    assertArrayEquals(scanned, returned.getFileVersion(1, false).data);
    String tagMap = text(filed.get("Confirm - Returned - TagMap"));
    assertTrue(tagMap, tagMap.contains("<name><![CDATA[from]]></name>\t\t<value><![CDATA[Acme Bank]]></value>"));
    assertEquals("{from}=Acme Bank\n", text(filed.get("Confirm - Returned - ocr n/v pairs")));
    assertEquals("From: Acme Bank\n", new String(filed.get("Confirm - Returned - ocr full text").getFullText()));
    assertFalse(exists(source));
  }

  @Test
  public void publishConfirmWithoutCridOrTradeFolderFailsAndKeepsTheSource() throws Exception
  {
    inbound("IBD-PC0", Scans.tiff("", "x"));
    // Without a crid the job fails, and the source resource remains.
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.PublishConfirm"));
    assertTrue(exists(bag().get("resid")));
    file("lost.tif", Scans.tiff("", "x"));
    engine.exec("document lost lost.tif");
    engine.exec("instance lost Inbound CommonReferenceID=IBD-PC1 DocResId=@lost Filename=lost.tif");
    // T-NO-FOLDER names no trade folder, so the job again returns FALSE and the source stays.
    engine.exec("workitem lost crid=T-NO-FOLDER doctype=Confirm");
    engine.exec("run com.brarotro.inbound.InboundSetDocmgrDoc");
    engine.exec("run com.brarotro.inbound.Matching");
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.PublishConfirm"));
    assertTrue(exists(bag().get("resid")));
  }

  @Test
  public void publishConfirm2SavesTheInboundDocumentOnTheMatchedTrade() throws Exception
  {
    // DefaultDocSet starts false so the test can see default=true switch it on, together with the
    // trade's docmgr document.
    engine.exec("instance t Trade CommonReferenceID=T-PC2 DefaultDocSet=false");
    inbound("IBD-PC2", Scans.tiff("DC/T-PC2/Confirm", "Reference: T-PC2\n"));
    engine.exec("run com.brarotro.inbound.BarcodeMapping2");
    engine.exec("run com.brarotro.inbound.Matching");
    engine.exec("run com.brarotro.inbound.Matching2");
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.PublishConfirm2 default=true"));
    HashMap<String, ResourceBean> filed = documents("t");
    ResourceBean saved = filed.get("Inbound Confirm");
    assertEquals("Reference: T-PC2\n", new String(saved.getFullText()));
    // RealDocResId holds the saved id as a string, not as an Integer.
    assertEquals(saved.getId().toString(), instance("inb").getValue("RealDocResId"));
    assertEquals(Arrays.asList(saved.getId(), true, "true"), Arrays.asList(instance("t").getDocmgrDoc(),
        instance("t").getValue("DefaultDocSet"), instance("t").getValue("InboundReceived")));
    assertEquals("Reference: T-PC2\n", text(filed.get("Inbound Confirm - full text")));
    // The tag file holds the {name}=value lines, and the XML file holds the bag's XMLTagMap
    // unchanged.
    assertEquals("{RealCommonReferenceID}=T-PC2\n", text(filed.get("Inbound Confirm - full text - tag file")));
    assertEquals(bag().get("XMLTagMap"), text(filed.get("Inbound Confirm - full text - tag file - xml file")));
    // Afterwards the workitem's data points at the trade instance.
    assertEquals(instance("t").getProdinstId(), engine.workitem().getData().getRemoteId());
  }

  @Test
  public void publishConfirm2AddsAVersionAndDeletesTheInboundWhenAsked() throws Exception
  {
    engine.exec("instance t Trade CommonReferenceID=T-PC3");
    inbound("IBD-PC3", Scans.tiff("", "First\n"));
    instance("inb").setValue("RealCommonReferenceID", "T-PC3");
    // The first run creates the Confirmation document on the trade.
    engine.exec("run com.brarotro.inbound.PublishConfirm2 documentTitle=Confirmation");
    inbound("IBD-PC4", Scans.tiff("", "Second\n"));
    instance("inb").setValue("RealCommonReferenceID", "T-PC3");
    // The folder id is read before the run because deleteInboundDocs removes that folder and
    // deleteInboundPI removes the instance itself.
    Integer folder = instance("inb").getDocmgrFolder();
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.PublishConfirm2 documentTitle=Confirmation "
        + "createNewVersion=true deleteInboundDocs=true deleteInboundPI=true"));
    ResourceBean saved = documents("t").get("Confirmation");
    // With createNewVersion the second scan becomes version 2 of the same document instead of a
    // new document.
    assertEquals(2, saved.getCurrentVersion());
    assertEquals("Second\n", new String(saved.getFullText()));
    assertFalse(exists(folder));
    // The lookup must throw ObjectNotFoundException. Reaching the next line means the instance was
    // not deleted.
    try {
      instance("inb");
      throw new AssertionError("the inbound instance is still there");
    }
    catch (javax.ejb.ObjectNotFoundException expected) {
    }
  }

  @Test
  public void publishStubCopiesTheDocumentIntoANewStubVersion() throws Exception
  {
    file("stub.tif", Scans.tiff("", "Stub"));
    engine.exec("document stub stub.tif");
    inbound("IBD-PS", Scans.tiff("ID+1", "Signed stub"));
    // Barcode1 is set to the stub document's id, and PublishStub uses it to find the stub to
    // update.
    instance("inb").setValue("Barcode1", engine.id("stub"));
    assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.PublishStub"));
    ResourceBean stub = resource(engine.id("stub"));
    assertEquals(2, stub.getCurrentVersion());
    // Version 2 of the stub holds the same bytes as the inbound document.
    assertArrayEquals(resource(instance("inb").getDocmgrDoc()).getFileVersion(1, false).data, stub.getFileVersion(2, false).data);
    List<AuditData> audit = AuditTool.getHome().getEntries();
    AuditData last = audit.get(audit.size() - 1);
    // The newest audit entry records the update. Its action text is built from the stub id
    // followed by ", stub", its activity is updatestub, its user is PublishStub, and it refers to
    // the stub id.
    assertEquals(Arrays.asList("Updated stub for: " + stub.getId() + ", stub", "updatestub", "PublishStub", (int) stub.getId()),
        Arrays.asList(last.action, last.activity, last.user, last.refId));
  }

  @Test
  public void publishStubNeedsBarcode1ToNameAResource() throws Exception
  {
    inbound("IBD-PS0", Scans.tiff("", "x"));
    // A Barcode1 that is not a number fails.
    instance("inb").setValue("Barcode1", "abc");
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.PublishStub"));
    // A number that names no resource also fails.
    instance("inb").setValue("Barcode1", "999999");
    assertEquals(Boolean.FALSE, engine.exec("run com.brarotro.inbound.PublishStub"));
  }

  @Test
  public void testToolPrintsTheActivityAndValue() throws Exception
  {
    engine.exec("instance inb Inbound CommonReferenceID=IBD-TT");
    engine.exec("workitem inb");
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped for a buffer so the job's printed banner can be checked. The finally
    // block restores the console even if the run throws.
    System.setOut(new PrintStream(printed, true));
    try {
      assertEquals(Boolean.TRUE, engine.exec("run com.brarotro.inbound.TestTool value=hello"));
    }
    finally {
      System.setOut(console);
    }
    // The banner names the product, the activity and the workitem id, followed by the value passed
    // in.
    assertTrue(printed.toString(), printed.toString().contains("========= Running TestTool on: Inbound.TestTool."
        + engine.workitem().getWorkitemId() + " with value=hello ======"));
  }

  @Test
  public void auditorLogsEachArrivalAndStateChange() throws Exception
  {
    // log attaches a writer to the Auditor's logger. The auditor is registered before the instance
    // exists, so every state change of the run is seen.
    StringWriter log = log(Auditor.class);
    engine.exec("auditor com.brarotro.inbound.Auditor");
    engine.exec("instance inb Inbound CommonReferenceID=IBD-AU");
    engine.exec("workitem inb");
    engine.exec("run com.brarotro.inbound.TestTool");
    Integer id = engine.workitem().getWorkitemId();
    // One run gives two lines, one for entering TestTool and one for Completed, and both name
    // TestTool as the activity.
    assertEquals("+++++++ AUDITOR +++++++ State Change for Inbound." + id + " to TestTool on TestTool\n"
        + "+++++++ AUDITOR +++++++ State Change for Inbound." + id + " to Completed on TestTool\n", log.toString());
  }

  @Test
  public void workflowLoaderLogsTheNewWorkitem() throws Exception
  {
    // The level is set to DEBUG so that messages at that level reach the writer. The whole log
    // must be the single Workitem line.
    Logger.getLogger(WorkflowLoader.class).setLevel(Level.DEBUG);
    StringWriter log = log(WorkflowLoader.class);
    WorkflowLoader.main(new String[0]);
    assertTrue(log.toString(), log.toString().matches("Workitem is: \\d+\n"));
  }

  @Test
  public void utilMainsRun()
  {
    // The main method of each package's Util is run, and the test only checks that the root logger
    // has at least one appender afterwards.
    Util.main(new String[0]);
    com.quarodex.inbound.Util.main(new String[0]);
    assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
  }
}
