package com.java4less.rbarcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

/**
 * Stand-in for the java4less 1D barcode class (served by no registry); ZXing encodes the bars. The
 * bar types are those the connector's fitting rules name: 0 and 1 Code 39, 2 Interleaved 2 of 5,
 * 4 Codabar, 6 UPC-A, 9 and 14 Code 93, 10 EAN-13, 11 EAN-8, 12 UPC-E, 13 and 16 Code 128; others
 * (such as 3, Code 11, that ZXing doesn't write) are refused. Margins are in cm, {@code resolution}
 * in pixels a cm; {@code X} is the width of a module in cm and {@code H} the bar height as a share
 * of the symbol's width (0 fills the space in either). ZXing adds the check digits its formats require; {@code checkCharacter}
 * is kept for the caller's own sums.
 */
public class BarCode {
    public int barType;
    public String code = "";
    public String codeText;
    public Font textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    public Color fontColor = Color.black;
    public Color backColor = Color.white;
    public double topMarginCM;
    public double leftMarginCM;
    public boolean checkCharacter = true;
    public int resolution = 38;
    public double X;
    public double H;

    int width = 200;
    int height = 100;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The image the encoder writes. */
    BufferedImage paint() throws WriterException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, width, height);
            BitMatrix bars = new MultiFormatWriter().encode(code, format(), 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            double left = leftMarginCM * resolution;
            double top = topMarginCM * resolution;
            graphics.setFont(textFont);
            FontMetrics metrics = graphics.getFontMetrics();
            boolean withText = codeText != null && !codeText.isEmpty() && textFont.getSize() > 0;
            double textHeight = withText ? metrics.getHeight() : 0;
            double moduleWidth = X > 0 ? X * resolution : (width - 2 * left) / bars.getWidth();
            double symbolWidth = bars.getWidth() * moduleWidth;
            double barHeight = Math.min(H > 0 ? H * symbolWidth : Double.MAX_VALUE, height - 2 * top - textHeight);
            graphics.setColor(Color.black);
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, 0)) {
                    graphics.fill(new Rectangle2D.Double(left + x * moduleWidth, top, moduleWidth, barHeight));
                }
            }
            if (withText) {
                graphics.setColor(fontColor);
                double middle = left + symbolWidth / 2;
                graphics.drawString(codeText, (float) (middle - metrics.stringWidth(codeText) / 2.0),
                        (float) (top + barHeight + metrics.getAscent()));
            }
        } finally {
            graphics.dispose();
        }
        return image;
    }

    BarcodeFormat format() throws WriterException {
        switch (barType) {
            case 0:
            case 1:
                return BarcodeFormat.CODE_39;
            case 2:
                return BarcodeFormat.ITF;
            case 4:
                return BarcodeFormat.CODABAR;
            case 6:
                return BarcodeFormat.UPC_A;
            case 9:
            case 14:
                return BarcodeFormat.CODE_93;
            case 10:
                return BarcodeFormat.EAN_13;
            case 11:
                return BarcodeFormat.EAN_8;
            case 12:
                return BarcodeFormat.UPC_E;
            case 13:
            case 16:
                return BarcodeFormat.CODE_128;
            default:
                throw new WriterException("Bar type " + barType + " is not supported");
        }
    }
}
