// Stand-in for the platform's TIFF helper, over the JDK's javax.imageio TIFF plug-in. Each page's
// barcode XML and OCR text are private ASCII tags of that page's directory (IPI_XML, IPI_OCR);
// they are kept through WriteTiff, rotateTiff and getStandardScritturaTiff.
package com.brarotro.tools.tiff;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class TiffImage {
    public static final int IPI_XML = 65000;
    public static final int IPI_OCR = 65001;

    /** The pages, each an IIOImage: the image and its TIFF directory. */
    public Vector pages = new Vector();

    public void ReadTiff(byte[] data) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            TIFFImageReadParam param = new TIFFImageReadParam();
            param.setReadUnknownTags(true);
            pages.clear();
            for (int i = 0; i < reader.getNumImages(true); i++) {
                pages.add(reader.readAll(i, param));
            }
        } finally {
            reader.dispose();
        }
    }

    public byte[] WriteTiff() throws IOException {
        return write(pages, null);
    }

    private static byte[] write(List pages, String compression) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (compression != null) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compression);
            }
            writer.prepareWriteSequence(null);
            for (Object page : pages) {
                writer.writeToSequence((IIOImage) page, param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private String tag(int page, int number, String name) throws IOException {
        TIFFField field = TIFFDirectory.createFromMetadata(((IIOImage) pages.get(page)).getMetadata()).getTIFFField(number);
        if (field == null) {
            throw new IIOException("Page " + page + " has no " + name + " tag");
        }
        return field.getAsString(0);
    }

    /** The page's barcode XML: a root element with barcode children. */
    public String getXML(int page) throws IOException {
        return tag(page, IPI_XML, "IPI_XML");
    }

    /** The page's OCR text. */
    public String getText(int page) throws IOException {
        return tag(page, IPI_OCR, "IPI_OCR");
    }

    /** Every page turned clockwise by degrees, a multiple of 90. */
    public static byte[] rotateTiff(byte[] data, int degrees) throws IOException {
        if (degrees % 90 != 0) {
            throw new IllegalArgumentException("Cannot rotate by " + degrees + " degrees");
        }
        TiffImage tiff = new TiffImage();
        tiff.ReadTiff(data);
        for (Object page : tiff.pages) {
            IIOImage image = (IIOImage) page;
            image.setRenderedImage(rotate((BufferedImage) image.getRenderedImage(), Math.floorMod(degrees, 360) / 90));
        }
        return write(tiff.pages, null);
    }

    private static BufferedImage rotate(BufferedImage source, int quarterTurns) {
        int width = source.getWidth();
        int height = source.getHeight();
        WritableRaster in = source.getRaster();
        WritableRaster out = quarterTurns % 2 == 0 ? in.createCompatibleWritableRaster(width, height)
                : in.createCompatibleWritableRaster(height, width);
        int[] pixel = new int[in.getNumBands()];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                in.getPixel(x, y, pixel);
                if (quarterTurns == 1) {
                    out.setPixel(height - 1 - y, x, pixel);
                } else if (quarterTurns == 2) {
                    out.setPixel(width - 1 - x, height - 1 - y, pixel);
                } else if (quarterTurns == 3) {
                    out.setPixel(y, width - 1 - x, pixel);
                } else {
                    out.setPixel(x, y, pixel);
                }
            }
        }
        return new BufferedImage(source.getColorModel(), out, source.isAlphaPremultiplied(), null);
    }

    /** Every page re-encoded bilevel, CCITT T.6. */
    public static byte[] getStandardScritturaTiff(byte[] data) throws IOException {
        TiffImage tiff = new TiffImage();
        tiff.ReadTiff(data);
        for (Object page : tiff.pages) {
            IIOImage image = (IIOImage) page;
            BufferedImage source = (BufferedImage) image.getRenderedImage();
            BufferedImage bilevel = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D graphics = bilevel.createGraphics();
            graphics.drawImage(source, 0, 0, null);
            graphics.dispose();
            image.setRenderedImage(bilevel);
        }
        return write(tiff.pages, "CCITT T.6");
    }
}
