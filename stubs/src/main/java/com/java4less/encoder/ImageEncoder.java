package com.java4less.encoder;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the java4less encoder of Aztec and DataMatrix symbols (served by no registry): writes
 * the symbol to an image file of the given type (png, jpg, gif); {@code result} tells whether it did.
 */
public class ImageEncoder {
    public boolean result;

    public ImageEncoder(MatrixSymbol symbol, String fileType, String file) {
        try {
            result = write(symbol.paint(), fileType, file);
        } catch (Exception e) {
            result = false;
        }
    }

    /** Writes the image with ImageIO; false when no writer takes the file type. */
    public static boolean write(RenderedImage image, String fileType, String file) throws IOException {
        return ImageIO.write(image, fileType, new File(file));
    }
}
