package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Store an image from a buffered image.
 *
 */
public class PDFPageImage extends AbstractImageDescriptor {

    private final BufferedImage image;

    /**
     * Creates a new PDFPageImage instance.
     *
     * @param cachedFile The {@link Datafile} to which this image belongs.
     * @param image The {@link BufferedImage} that contains the actual page.
     * @param pageIndex The suffix identifying the page.
     */
    public PDFPageImage(Datafile cachedFile, BufferedImage image, String pageIndex) {

        super(cachedFile);
        this.image = image;
        // The file name is the data file's name plus the page suffix, so each page of one file
        // gets its own name; page "3" gives "<name>_3".
        setImageFileName(cachedFile.getName() + "_" + pageIndex);
    }

    @Override
    public String executeDllCall() throws BaanDLLCallException, IOException, IRException {

        // The page is already rendered and supplied at construction, so there is nothing to fetch.
        return "";
    }


    @Override
    public String storeImage(String dataFolderPath, String baseURL) throws IOException, BaanDLLCallException,
                                                                           IRException {

        String applicationPath = getApplicationPath();
        String filePath = new StringBuilder("image/").append(applicationPath).append(getImageFileName()).append(
                ".png").toString();

        // Use temp file
        File tempFile = File.createTempFile("ir_", ".png");
        try {
            // The PNG is written to a temporary file first, then writeImageFile places it under the
            // data folder.
            ImageIO.write(image, "png", tempFile);
            // Flushed only after the write, once the pixels are no longer needed here.
            image.flush();

            writeImageFile(dataFolderPath, filePath, tempFile);
        } finally {
            tempFile.delete();
        }

        return getURL(baseURL, filePath);
    }

}
