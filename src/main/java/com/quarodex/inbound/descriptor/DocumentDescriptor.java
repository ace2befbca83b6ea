/*
 * Parses an XML string into a list of PageDescriptor objects, one per page element, each holding
 * that page's barcode values and its first text value. The constructor does all the parsing up
 * front, reading element content through getTextNodeString. The accessors then expose or replace
 * the list, and getFullTextFromAllPages joins every page's text.
 */
package com.quarodex.inbound.descriptor;

import java.io.StringReader;
import java.util.LinkedList;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Descripes a Document.
 */
public class DocumentDescriptor
{
  static Category log =
    Category.getInstance(DocumentDescriptor.class.getName());
  /**
   * Holds PageDescriptor objects in document order. getPages hands out this same list and setPages
   * swaps it by reference, so callers share it.
   */
  private LinkedList pages = new LinkedList();

  /**
   * Constructor.  Creates an empty DocumentDescriptor.
   */
  public DocumentDescriptor()
  {
  }

  /**
   * Constructor.  Creates a DocumentDescriptor from an xml document.
   *
   * @param xmlString  XML content of the document.
   */
  public DocumentDescriptor(String xmlString)
    throws DocumentDescriptorException
  {
    log.debug("new DocumentDescriptor using string:"+xmlString);

    try
    {
      StringReader sreader = new StringReader(xmlString);
      DOMParser parser = new DOMParser();
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setFeature("http://xml.org/sax/features/validation", true);
      // do not resolve external entities
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.parse(new InputSource(sreader));
      Document doc = parser.getDocument();
      Element root = doc.getDocumentElement();
      // Matches page elements at any depth below the root, in document order, not only its direct
      // children.
      NodeList pageElementArray = root.getElementsByTagName("page");

      // get all of the pages
      for(int i=0; i<pageElementArray.getLength(); i++)
      {
        log.debug("<page>");

        Element pageNode = (Element)pageElementArray.item(i);
        PageDescriptor pd = new PageDescriptor();
        NodeList barcodeNodeArray = pageNode.getElementsByTagName("barcode");

        // read the barcode values
        for(int j=0; j<barcodeNodeArray.getLength(); j++)
        {
          pd.addBarcode(getTextNodeString(barcodeNodeArray.item(j)));
          log.debug("<barcode>"+getTextNodeString(barcodeNodeArray.item(j))+
                    "</barcode>");
        }

        // read the full text value
        NodeList textNodeArray = pageNode.getElementsByTagName("text");
        // Only the first text element is read; a page without one keeps the empty text that
        // PageDescriptor starts with.
        if(textNodeArray.getLength() != 0)
        {
          String temp = getTextNodeString(textNodeArray.item(0));
          StringBuffer sb = new StringBuffer(temp);
          int index = 0;
          // Each pass searches from the start and replaces one five-character marker with a
          // newline, so "a|###|b|###|c" becomes three lines. The newline cannot form a new marker,
          // so the loop ends.
          while( (index=sb.toString().indexOf("|###|")) != -1 )
            sb.replace(index, index+5, "\n");
          pd.addFullText(sb.toString());
          log.debug("<text>"+sb.toString()+"</text>");
        }

        pages.add(pd);

        log.debug("</page>");
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      log.error(e.getMessage(), e);
      // Any failure, including a parse error or a cast of a non-element node, is rethrown as
      // DocumentDescriptorException carrying only the message text.
      throw new DocumentDescriptorException(e.getMessage());
    }
  }

  /**
   * Gets the value of the first text or CDATA child of a node.
   *
   * @param n Text based node.
   * @return  Text of the node, or an empty string if it has none.
   */
  private String getTextNodeString(Node n)
  {
    // Returns the value of the first text or CDATA child only, so content split by comments or
    // nested elements yields just its first such segment.
    NodeList nl = n.getChildNodes();
    for(int i=0; i<nl.getLength(); i++)
    {
      short nodeType = nl.item(i).getNodeType();
      if(nodeType == Node.TEXT_NODE || nodeType == Node.CDATA_SECTION_NODE)
        return nl.item(i).getNodeValue();
    }

    return "";
  }

  public PageDescriptor getPage(int pageIndex)
    throws IndexOutOfBoundsException
  {
    return (PageDescriptor)pages.get(pageIndex);
  }

  public LinkedList getPages()
  {
    return pages;
  }

  public LinkedList getPages(int pageIndexStart, int pageIndexEnd)
    throws IndexOutOfBoundsException
  {
    // Copies the range from pageIndexStart inclusive to pageIndexEnd exclusive, so later changes
    // to the result leave pages untouched.
    return new LinkedList(pages.subList(pageIndexStart, pageIndexEnd));
  }

  public int numberOfPages()
  {
    return pages.size();
  }

  public void setPages(LinkedList pages)
  {
    this.pages = pages;
  }

  public String getFullTextFromAllPages()
  {
    LinkedList pages = getPages();
    String temp = "";
    for(int i = 0; i < numberOfPages(); i++)
    {
      // Texts are joined with no separator, so pages "ab" and "cd" give "abcd".
      temp += ((PageDescriptor)pages.get(i)).getFullText();
    }
    return temp;
  }
}
