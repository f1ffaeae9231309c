package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;

import java.io.IOException;

/**
 * Interface for the different types of image descriptors.
 *
 */
public interface IImageDescriptor {

    /**
     * Directory where the images are read and stored.
     */
    String IMAGE_FOLDER = "images";

    /**
     * Name of the dll to be called.
     */
    String LIBRARY_NAME = "ottrpidllimage";

    /**
     * Path separator.
     */
    String PATH_SEPARATOR = "/";

    /**
     * Joined to the type names below, this gives ".gif" and ".png".
     */
    String FILE_TYPE_SEPARATOR = ".";

    String IMAGE_FILE_TYPE_GIF = "gif";

    String IMAGE_FILE_TYPE_PNG = "png";

    String IMAGE_FILE_EXTENSION_GIF = FILE_TYPE_SEPARATOR + IMAGE_FILE_TYPE_GIF;

    String IMAGE_FILE_EXTENSION_PNG = FILE_TYPE_SEPARATOR + IMAGE_FILE_TYPE_PNG;

    /**
     * Joins the prefix and key parts of each descriptor's file name, for example
     * "0_000_CompanyLogo".
     */
    String FILENAME_SEPARATOR = "_";

    String HEX_SEPARATOR = "%";

    String ILLEGAL_GUID_CHARACTERS = "*?/&|<>$;{}\"`'";

    /**
     * Get the image url. If the image does not exist, result a remote call to retrieve the image,
     * store it in the images folder and returning the URI to obtain the resource.
     *
     * @param dataFolderPath Folder to place the image
     * @return Relative (image) URI that can be used to obtain the actual resource.
     */
    String storeImage(String dataFolderPath, String baseURL) throws IOException, BaanDLLCallException, IRException;

    /**
     * Execute the remote dll call to retrieve the resource from the application.
     *
     * @return Path were the retrieved file is located.
     * @throws BaanDLLCallException In case the remote call fails.
     */
    String executeDllCall() throws BaanDLLCallException, IRException, IOException;

    /**
     * Set the relative image file name where the resource and the local image have to be stored.
     *
     * @param imageFileName Name to be used for the file.
     */
    void setImageFileName(String imageFileName);
}
