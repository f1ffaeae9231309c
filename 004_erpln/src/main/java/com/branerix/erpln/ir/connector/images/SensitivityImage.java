package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.soap.XMLUtil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Informatie label
 *
 */
public class SensitivityImage extends AbstractImageDescriptor {
    /**
     * With height 40 and width 200 the file name becomes "1_40_200".
     */
    private static final String FILENAME_PREFIX = "1_";
    private static final String METHOD_NAME = "GetSensitivityLevels";
    private static final String LIBRARY_NAME = "ottrpidllutil";

    private final int height;
    private final int width;
    private BufferedImage image;

    private final Map<String, SensitivityLabel> sensitivityLabels;

    /**
     * Creates a new SensitivityImage instance.
     *
     * @param cachedFile The {@link Datafile} to which this image belongs.
     * @param labels The {@link Map} of {@link SensitivityLabel}s to use.
     * @param height The height for the resulting image.
     * @param width The width for the resulting image.
     */
    public SensitivityImage(Datafile cachedFile, Map<String, SensitivityLabel> labels, int height, int width) {

        super(cachedFile);
        sensitivityLabels = labels;
        this.height = height;
        this.width = width;
        setImageFileName(FILENAME_PREFIX + String.valueOf(height) + "_" + String.valueOf(width));
    }

    /**
     * This creates the HTML that is used to construct the {@link BufferedImage}. If the {@link #sensitivityLabels} is empty it will first
     * retrieve the Sensitivity Levels from the Ln DLL.
     *
     * @return An HTML string describing the image.
     *
     * @throws BaanDLLCallException
     * @throws IOException
     * @throws IRException
     */
    @Override
    public String executeDllCall() throws BaanDLLCallException, IOException, IRException {

        // The map is the caller's own instance, so levels loaded here stay in it, and later
        // instances given the same map skip the DLL call.
        if (sensitivityLabels.size() == 0) {

            // Execute dll call.
            BaanDLLCall call = new BaanDLLCall();
            call.attachConnection(connection);
            call.setDLL(LIBRARY_NAME);
            call.setFunction(METHOD_NAME);
            // Out parameter; its XML value is only read after execute returns.
            Parameter sensitivityLevelsParameter = new Parameter("sensitivityLevels", "out");
            sensitivityLevelsParameter.setType("xmlstring");
            call.setParameters(new Parameter[] {sensitivityLevelsParameter});
            call.execute();

            // Extract all sensitiviry levels.
            createSensitivityLevels(sensitivityLevelsParameter.getXMLValueAsString());
        }

        // Build and return the HTML based upon the retrieved used sensitivity label.
        String sensitivityLevel = getPropertyValue("SensitivityLevel");
        // A missing or unknown SensitivityLevel property fails here, so no image is built for it.
        SensitivityLabel sl = sensitivityLabels.get(sensitivityLevel);
        if (null == sl) {
            throw new IRException(IRMessage.UNKNOWN_SENSITIVITY_LEVEL, sensitivityLevel);
        }

        return "<html><h3 style=\"background-color:" + sl.getBackgroundColor() + ";color:" + sl.getForegroundColor() + "\">"
               + sl.getDescription() + "</h3></html>";
    }


    @Override
    public String storeImage(String dataFolderPath, String baseURL) throws IOException, BaanDLLCallException, IRException {

        // This will construct a BufferedImage
        constructImage(executeDllCall());

        String applicationPath = getApplicationPath();
        String filePath = new StringBuilder("image/").append(applicationPath).append(getImageFileName()).append(".gif").toString();

        // Use temp file
        File tempFile = File.createTempFile("ir_", ".gif");
        try {
            ImageIO.write(image, "gif", tempFile);

            writeImageFile(dataFolderPath, filePath, tempFile);
        } finally {
            tempFile.delete();
        }

        return getURL(baseURL, filePath);
    }

    /**
     * Creates the map of sensitivity labels based on an XML structure.
     *
     * @param levels The XML representation of the sensitivity labels.
     *
     * @throws IOException
     * @throws IRException
     */
    private void createSensitivityLevels(String levels) throws IOException, IRException {
        try {
            DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The XML is parsed as characters, so no byte encoding is involved.
            Element node = builder.parse(new InputSource(new StringReader(levels))).getDocumentElement();
            NodeList nList = node.getElementsByTagName("LEVEL");
            for (int levelElement = 0; levelElement < nList.getLength(); levelElement++) {
                Node nNode = nList.item(levelElement);
                // Each LEVEL must carry all four attributes; if one is absent, getNamedItem
                // returns null and this throws a NullPointerException.
                String code = nNode.getAttributes().getNamedItem("CODE").getNodeValue();
                String label = nNode.getAttributes().getNamedItem("LABEL").getNodeValue();
                String bgColor = nNode.getAttributes().getNamedItem("BACKGROUND_COLOR").getNodeValue();
                String fgColor = nNode.getAttributes().getNamedItem("FOREGROUND_COLOR").getNodeValue();
                // A repeated CODE replaces the earlier label.
                sensitivityLabels.put(code, new SensitivityLabel(label, bgColor, fgColor));
            }
        } catch (ParserConfigurationException e) {
            // Parser failures become IRException FAULT. An IOException from parse is rethrown as
            // it is.
            throw new IRException(IRMessage.FAULT, e.getMessage());
        } catch (SAXException e) {
            throw new IRException(IRMessage.FAULT, e.getMessage());
        }
    }

    /**
     * Renders the generated HTML to a BufferedImage.
     *
     * @param html The HTML to render.
     */
    private void constructImage(String html) {
        // JLabel renders the HTML string. It has no layout here, so its size is set by hand and
        // the image takes the same width and height.
        JLabel label = new JLabel(html, SwingConstants.CENTER);
        label.setSize(width, height);
        // A new TYPE_INT_RGB image starts all zero, so pixels the label does not paint stay black.
        image = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        label.paint(g);
        // Releases the graphics context once painting is finished.
        g.dispose();
    }
}
