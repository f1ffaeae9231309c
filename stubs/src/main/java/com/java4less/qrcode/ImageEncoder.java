package com.java4less.qrcode;

/**
 * Stand-in for the java4less encoder of QR codes (served by no registry): writes the symbol to an
 * image file of the given type; {@code result} tells whether it did.
 */
public class ImageEncoder extends com.java4less.encoder.ImageEncoder {

    public ImageEncoder(QRCode qrCode, String fileType, String file) {
        super(qrCode, fileType, file);
    }
}
