/*
 * Writes barcode images with BarcodeImageFactory into a temporary folder, reads them back with the
 * ZXing decoder and compares the decoded text with the value put in. The factory takes a numeric
 * type, the value, a map of string settings, an output path and an image format, and createBarcode
 * writes the file. A type that cannot be made, or a setting name that does not apply, must surface
 * as an IRException with the matching IRMessage.
 */
package com.branerix.erpln.ir.connector.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarcodeImageFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every map starts at 400 by 200, and the varargs are read as name, value pairs, so
     * parameters("fit", "true") adds fit=true; callers pass an even count, since an odd one makes
     * extra[i + 1] run past the array.
     */
    private Map<String, String> parameters(String... extra) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("width", "400");
        parameters.put("height", "200");
        for (int i = 0; i < extra.length; i += 2) {
            parameters.put(extra[i], extra[i + 1]);
        }
        return parameters;
    }

    /**
     * Loads the image, builds a binary bitmap from its luminance through a hybrid binarizer and
     * lets MultiFormatReader detect the format; when no barcode is found, decode throws, which
     * fails the test.
     */
    private static String decode(File file) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(file))))).getText();
    }

    @Test
    public void writesBarcodesThatReadBackAsTheirValue() throws Exception {
        File code128 = new File(folder.getRoot(), "c128.png");
        // Besides the default size, this call passes fit and leftMargin settings, so the round
        // trip also proves these settings are applied without making the symbol unreadable.
        new BarcodeImageFactory(13, "AB123456", parameters("fit", "true", "leftMargin", "0.5"), code128.getPath(), "png")
                .createBarcode();
        assertEquals("AB123456", decode(code128));
        File qr = new File(folder.getRoot(), "qr.png");
        // A longer value with punctuation goes through a QR code; an exact match shows nothing is
        // dropped or altered.
        new BarcodeImageFactory(BarcodeImageFactory.QRCODE, "https://127.0.0.1/x", parameters(), qr.getPath(), "png")
                .createBarcode();
        assertEquals("https://127.0.0.1/x", decode(qr));
        File matrix = new File(folder.getRoot(), "dm.png");
        new BarcodeImageFactory(31, "DM-42", parameters(), matrix.getPath(), "png").createBarcode();
        assertEquals("DM-42", decode(matrix));
    }

    @Test
    public void reportsBarcodesThatCannotBeMadeOrParametersThatDoNotApply() {
        // Type 3 is expected to be refused as CANNOT_CREATE_BARCODE_FILE, and an unknown setting
        // name as CANNOT_SET_FIELD instead of being ignored.
        assertFails(IRMessage.CANNOT_CREATE_BARCODE_FILE,
                new BarcodeImageFactory(3, "123", parameters(), new File(folder.getRoot(), "c11.png").getPath(), "png"));
        assertFails(IRMessage.CANNOT_SET_FIELD,
                new BarcodeImageFactory(13, "123", parameters("noSuchSetting", "1"), new File(folder.getRoot(), "x.png").getPath(), "png"));
    }

    /**
     * fail throws an AssertionError, which the IRException catch does not catch, so a
     * createBarcode that returns normally fails the test, and an IRException carrying another
     * message fails on assertEquals.
     */
    private static void assertFails(IRMessage expected, BarcodeImageFactory factory) {
        try {
            factory.createBarcode();
            fail("no " + expected);
        } catch (IRException e) {
            assertEquals(expected, e.getIRMessage());
        }
    }
}
