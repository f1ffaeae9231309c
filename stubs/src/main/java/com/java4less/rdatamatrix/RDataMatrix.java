package com.java4less.rdatamatrix;

import com.google.zxing.BarcodeFormat;
import com.java4less.encoder.MatrixSymbol;

/**
 * Stand-in for the java4less DataMatrix class (served by no registry); ZXing encodes the symbol.
 */
public class RDataMatrix extends MatrixSymbol {

    @Override
    protected BarcodeFormat format() {
        return BarcodeFormat.DATA_MATRIX;
    }
}
