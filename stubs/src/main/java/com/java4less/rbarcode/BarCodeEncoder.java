package com.java4less.rbarcode;

import com.java4less.encoder.ImageEncoder;

/**
 * Stand-in for the java4less encoder of 1D and PDF417 barcodes (served by no registry): writes the
 * barcode to an image file of the given type (png, jpg, gif); {@code result} tells whether it did.
 */
public class BarCodeEncoder {
    public boolean result;

    public BarCodeEncoder(BarCode barCode, String fileType, String file) {
        try {
            result = ImageEncoder.write(barCode.paint(), fileType, file);
        } catch (Exception e) {
            result = false;
        }
    }
}
