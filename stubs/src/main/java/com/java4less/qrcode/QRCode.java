package com.java4less.qrcode;

import com.google.zxing.BarcodeFormat;
import com.java4less.encoder.MatrixSymbol;

/**
 * Stand-in for the java4less QR code class (served by no registry); ZXing encodes the symbol.
 */
public class QRCode extends MatrixSymbol {

    @Override
    protected BarcodeFormat format() {
        return BarcodeFormat.QR_CODE;
    }
}
