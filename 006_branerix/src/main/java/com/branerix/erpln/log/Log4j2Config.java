/*
 * Reads and edits a Log4j 2 XML configuration file through fixed XPath expressions that address
 * attributes of a rolling file appender and of the root logger. The file is parsed on the first
 * get, set or save, and the same DOM serves every later call; sets change only that DOM until save
 * writes it back over the same path. Instances come only from getInstance, and an expression that
 * finds no attribute raises ConfigException instead of yielding null.
 */
package com.branerix.erpln.log;

import com.branerix.erpln.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Log4j2Config
{
    private final String m_path;
    private XpathXml m_xpathXml;

    /**
     * The first two expressions pick the RollingFile named file, while the size and max
     * expressions match any RollingFile; a NODE evaluation returns the first match in document
     * order.
     */
    private static final String APPENDER_FILE_FILENAME = "/Configuration/Appenders/RollingFile[@name='file']/@fileName";
    private static final String APPENDER_FILE_FILEPATTERN = "/Configuration/Appenders/RollingFile[@name='file']/@filePattern";
    private static final String APPENDER_FILE_MAXSIZE = "/Configuration/Appenders/RollingFile/Policies/SizeBasedTriggeringPolicy/@size";
    private static final String APPENDER_FILE_BACKUPS = "/Configuration/Appenders/RollingFile/DefaultRolloverStrategy/@max";
    private static final String ROOT_LEVEL = "/Configuration/Loggers/Root/@level";

    /**
     * Levels that getRootLogLevel reports as read; any other value reads as INFO.
     */
    private enum Level { ERROR, INFO, DEBUG }

    public String getLogFileLocation() throws ConfigException
    {
        return getXml().getAttribute(APPENDER_FILE_FILENAME);
    }

    public void setLogFileLocation(String location) throws ConfigException
    {
        getXml().setAttribute(APPENDER_FILE_FILENAME, location);
        
        // Provide a unique file(system) pattern
        int extension = location.lastIndexOf('.');
        // Inserts -%i before the last dot, so logs/app.log gives the pattern logs/app-%i.log; with
        // no dot, or a dot only at position 0, the pattern is left as it was.
        if ( extension > 0 ) {
        	location = location.substring(0, extension) + "-%i" + location.substring(extension);
        	getXml().setAttribute(APPENDER_FILE_FILEPATTERN, location);
        }
    }

    public String getRootLogLevel() throws ConfigException
    {
        String levelAsString = getXml().getAttribute(Log4j2Config.ROOT_LEVEL);
        Level level;
        try
        {
            // Matching ignores case, so debug gives DEBUG, while warn or an empty value is not an
            // enum constant and falls back to INFO; the result is always upper case.
            level = Level.valueOf(levelAsString.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            level = Level.INFO;
        }
        return level.toString();
    }

    public void setRootLogLevel(String level) throws ConfigException
    {
        // Stored in lower case, so DEBUG becomes debug; the value is not checked against Level.
        getXml().setAttribute(Log4j2Config.ROOT_LEVEL, level.toLowerCase());
    }

    public String getMaxFileSize() throws ConfigException
    {
        String sizeAsString = getXml().getAttribute(Log4j2Config.APPENDER_FILE_MAXSIZE);
        // Strips an MB suffix and surrounding blanks, so 10 MB and 10MB both give 10; any other
        // unit is returned as it stands.
        int units = sizeAsString.indexOf("MB");
        if (units > -1)
        {
            sizeAsString = sizeAsString.substring(0, units).trim();
        }
        return sizeAsString;
    }

    public void setMaxFileSize(String size) throws ConfigException
    {
        // Appends MB with no space, so 20 is stored as 20MB, which getMaxFileSize reads back as
        // 20.
        getXml().setAttribute(Log4j2Config.APPENDER_FILE_MAXSIZE, size + "MB");
    }

    public String getFileBackups() throws ConfigException
    {
        return getXml().getAttribute(Log4j2Config.APPENDER_FILE_BACKUPS);
    }

    public void setFileBackups(String backups) throws ConfigException
    {
        getXml().setAttribute(Log4j2Config.APPENDER_FILE_BACKUPS, backups);
    }

    public void save() throws ConfigException
    {
        getXml().save();
    }

    public static Log4j2Config getInstance(String path)
    {
        return new Log4j2Config(path);
    }

    private XpathXml getXml() throws ConfigException
    {
        if (m_xpathXml == null)
        {
            m_xpathXml = XpathXml.getInstance(new File(m_path));
            m_xpathXml.parse();
        }
        return m_xpathXml;
    }

    private Log4j2Config(String path)
    {
        m_path = path;
    }

    private static class XpathXml
    {
        private final XPathFactory m_xpathFactory;
        private Document m_document;
        private final File m_file;

        public static XpathXml getInstance(File file)
        {
            return new XpathXml(file);
        }

        public void parse() throws ConfigException
        {
            try
            {
                m_document = XmlUtil.newDocumentBuilder().parse(m_file);
            }
            catch (SAXException | IOException | ParserConfigurationException e)
            {
                throw new ConfigException(e);
            }
        }

        public void save() throws ConfigException
        {
            // Opening the stream truncates the file before the transform runs, and only the
            // document element is serialized, so nodes outside the root element are not written
            // back.
            try (OutputStream out = new FileOutputStream(m_file))
            {
                Transformer transformer = XmlUtil.newTransformerFactory().newTransformer();
                Result outputTarget = new StreamResult(out);
                Source xmlSource = new DOMSource(m_document.getDocumentElement());

                transformer.transform(xmlSource, outputTarget);
            }
            catch (IOException | TransformerException e)
            {
                throw new ConfigException(e);
            }
        }

        public String getAttribute(String expression) throws ConfigException
        {
            try
            {
                Attr attribute;
                Node xPathNode = getNode(expression);
                // A null result, meaning no match, also fails this test, so a missing attribute
                // raises ConfigException naming the expression.
                if ( ! (xPathNode instanceof Attr))
                {
                    throw new ConfigException("Attribute not found: " + expression);
                }

                attribute = (Attr) xPathNode;
                return attribute.getValue();
            }
            catch (XPathException e)
            {
                throw new ConfigException(e);
            }
        }

        public void setAttribute(String expression, String value) throws ConfigException
        {
            try
            {
                Attr attribute;
                Node xPathNode = getNode(expression);
                if ( ! (xPathNode instanceof Attr))
                {
                    throw new ConfigException("Attribute not found: " + expression);
                }

                attribute = (Attr) xPathNode;

                // Changes only the in-memory DOM; nothing reaches disk until save.
                attribute.setValue(value);
            }
            catch (XPathException e)
            {
                throw new ConfigException(e);
            }
        }

        private Node getNode(String expression) throws XPathException
        {
            // A new XPath object per call from the shared factory, evaluated against the parsed
            // document.
            return (Node) m_xpathFactory.newXPath().evaluate(expression, m_document, XPathConstants.NODE);
        }

        private XpathXml(File file)
        {
            m_xpathFactory = XPathFactory.newInstance();
            m_file = file;
        }
    }
}
