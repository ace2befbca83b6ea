/*
 * Holds one page's barcode strings in the order they were added, plus a single text value.
 * addFullText replaces the text rather than appending to it, and getBarcodes returns the list
 * itself.
 */
package com.quarodex.inbound.descriptor;

import java.util.LinkedList;

/**
 * Descripes a page in a document.
 */
public class PageDescriptor
{
  private LinkedList barcodes = new LinkedList();
  private String text = "";

  public void addBarcode(String barcodeValue)
  {
    barcodes.add(barcodeValue);
  }

  public void addFullText(String fullText)
  {
    text = fullText;
  }

  public String getBarcode(int barcodeIndex)
    throws IndexOutOfBoundsException
  {
    return (String)barcodes.get(barcodeIndex);
  }

  public LinkedList getBarcodes()
  {
    return barcodes;
  }

  public String getFullText()
  {
    return text;
  }

  public int numberOfBarcodes()
  {
    return barcodes.size();
  }
}
