package com.java4less.rbarcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the java4less PDF417 barcode class (served by no registry); ZXing encodes the symbol,
 * scaled to the size set.
 */
public class BarCode2D extends BarCode {

    @Override
    BufferedImage paint() throws WriterException {
        return MatrixToImageWriter.toBufferedImage(
                new MultiFormatWriter().encode(code, BarcodeFormat.PDF_417, width, height));
    }
}
