package com.java4less.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;

/**
 * Part of the stand-in for the java4less 2D barcodes (served by no registry): the common base of the
 * QR, Aztec and DataMatrix symbols, which ZXing encodes, scaled to the size set.
 */
public abstract class MatrixSymbol {
    public String code = "";

    private int width = 100;
    private int height = 100;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCode(String code) {
        this.code = code;
    }

    protected abstract BarcodeFormat format();

    BufferedImage paint() throws WriterException {
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(code, format(), width, height));
    }
}
