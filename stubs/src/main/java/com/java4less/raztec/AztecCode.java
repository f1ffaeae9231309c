package com.java4less.raztec;

import com.google.zxing.BarcodeFormat;
import com.java4less.encoder.MatrixSymbol;

/**
 * Stand-in for the java4less Aztec code class (served by no registry); ZXing encodes the symbol.
 */
public class AztecCode extends MatrixSymbol {

    @Override
    protected BarcodeFormat format() {
        return BarcodeFormat.AZTEC;
    }
}
