package com.brarotro.inbound;

import com.brarotro.tools.tiff.TiffImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.ImageOutputStream;

/**
 * Scanned TIFFs as the scanner leaves them: each page's barcodes (as barcode XML) and OCR text in
 * the private tags 65000 and 65001 of its directory. Each page is 48x32 pixels, white but for a
 * black top-left corner.
 */
public class Scans
{
  /** Pairs of barcodes ("a,b"; null: no barcode XML tag) and text (null: no OCR tag), one pair a page. */
  public static byte[] tiff(String... barcodesAndTexts) throws Exception
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(stream);
      writer.prepareWriteSequence(null);
      for (int i = 0; i < barcodesAndTexts.length; i += 2) {
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_BYTE_BINARY);
        image.getGraphics().fillRect(0, 0, 48, 32);
        image.setRGB(0, 0, 0);
        TIFFDirectory dir = new TIFFDirectory(new TIFFTagSet[] { BaselineTIFFTagSet.getInstance() }, null);
        if (barcodesAndTexts[i] != null) {
          String xml = "<barcodes>";
          for (String barcode : barcodesAndTexts[i].split(",", -1)) {
            xml += barcode.isEmpty() ? "" : "<barcode>" + barcode + "</barcode>";
          }
          dir.addTIFFField(ascii(TiffImage.IPI_XML, xml + "</barcodes>"));
        }
        if (barcodesAndTexts[i + 1] != null) {
          dir.addTIFFField(ascii(TiffImage.IPI_OCR, barcodesAndTexts[i + 1]));
        }
        writer.writeToSequence(new IIOImage(image, null, dir.getAsMetadata()), null);
      }
      writer.endWriteSequence();
    }
    return out.toByteArray();
  }

  private static TIFFField ascii(int number, String value)
  {
    TIFFTag tag = new TIFFTag("private" + number, number, 1 << TIFFTag.TIFF_ASCII);
    return new TIFFField(tag, TIFFTag.TIFF_ASCII, 1, new String[] { value });
  }
}
