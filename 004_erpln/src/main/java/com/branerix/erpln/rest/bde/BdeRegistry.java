/*
 * Keeps an in-memory set of "name/backend" strings taken from the url-pattern attributes in
 * sun-jaxws.xml in the configured config folder, and answers whether a given pair is in it. The
 * single instance reads the file once when the class is initialized. After that, a contains call
 * made more than two minutes after the last check starts a daemon thread, and that thread re-reads
 * the file only if its modification time is newer than the one recorded at the last read. Lookups
 * share a read lock, while a reload swaps the set's contents under the write lock. readFromFile is
 * synchronized, so a reload request and a background check run one after the other.
 */
package com.branerix.erpln.rest.bde;

import com.branerix.erpln.soap.XMLUtil;
import com.branerix.erpln.soap.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BdeRegistry {

    private static final String JAXWS_FILE = "sun-jaxws.xml";
    /**
     * Selects the url-pattern attribute of every endpoint element under the root endpoints
     * element.
     */
    private static final String URL_PATTERN_XPATH = "/endpoints/endpoint/@url-pattern";
    private static final String URL_PREFIX = "/services/";
    /**
     * Holds 10, the length of "/services/", so "/services/Order/ln1" is stored as "Order/ln1".
     */
    private static final int PREFIX_LENGTH = URL_PREFIX.length();

    private static final Logger LOG = ESAPI.getLogger(BdeRegistry.class);

    /**
     * Created eagerly, so the file is read on first use of the class; parse or read failures are
     * only logged and leave the set empty.
     */
    private static BdeRegistry instance = new BdeRegistry();

    /**
     * A list of all BDEs, represented by a combination of their names and
     * backends. These are the same values as in the URL-patterns in
     * 'sun-jaxws.xml'.
     */
    private Set<String> registeredBDEs = new HashSet<>();

    /**
     * The write lock is held only while the set is cleared and refilled, so concurrent contains
     * calls never see a half-filled set.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();

    private File jaxwsFile;
    /**
     * Holds the modification time read before the last parse. File.lastModified gives 0 for a
     * missing file, so a file that appears later still counts as newer.
     */
    private long fileDate = -1;
    private long lastCheckTime = -1;
    /**
     * 120000 ms, two minutes between background checks.
     */
    private long checkInterval = 1000 * 60 * 2;

    private BdeRegistry() {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Initializing BdeRegistry");
        String configFolder = ServletUtils.getC4WSProperties().getConfigFolder();
        jaxwsFile = new File(configFolder, JAXWS_FILE);
        readFromFile();
        lastCheckTime = System.currentTimeMillis();
    }

    public static BdeRegistry getInstance()
    {
        return instance;
    }

    public boolean contains(String bdeName, String backend)
    {
        long now = System.currentTimeMillis();
        // Example: if lastCheckTime is 1,000,000, a check starts on the first call after
        // 1,120,000. The check runs asynchronously, so this call still answers from the current
        // set.
        if (now > lastCheckTime + checkInterval) {
            startUpdateCheck();
            lastCheckTime = now;
        }
        readLock.lock();
        try {
            // Must match the stored "name/backend" format; a null backend is concatenated as
            // "name/null".
            return registeredBDEs.contains(bdeName + "/" + backend);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Reloads the list of deployed BDEs from the JAXWS_FILE.
     */
    public void reload()
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Reload requested");
        readFromFile();
    }

    private synchronized void readFromFile()
    {
        LOG.debug(Logger.EVENT_UNSPECIFIED, "Start reading '" + JAXWS_FILE + "'");
        // Taken before parsing, so an edit made during the parse gives a later timestamp and
        // triggers another reload. Because it is also recorded when parsing fails, a broken file
        // is not retried until it changes again.
        fileDate = jaxwsFile.lastModified();
        try {
            DocumentBuilderFactory factory = XMLUtil.getSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document configDoc = builder.parse(jaxwsFile);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList configuredUrls = (NodeList) xpath.evaluate(URL_PATTERN_XPATH, configDoc, XPathConstants.NODESET);
            // Parsing and XPath work happen outside the lock; only the swap blocks readers.
            writeLock.lock();
            try {
                // Clearing first drops combinations removed from the file; on any earlier failure
                // this is never reached and the previous set stays.
                registeredBDEs.clear();
                for (int i=0; i < configuredUrls.getLength(); i++) {
                    String urlPattern = configuredUrls.item(i).getNodeValue();
                    if (urlPattern.startsWith(URL_PREFIX)) {
                        String bdeAndBackend = urlPattern.substring(PREFIX_LENGTH);
                        registeredBDEs.add(bdeAndBackend);
                        LOG.debug(Logger.EVENT_UNSPECIFIED, "Added BDE/backend combination: " + bdeAndBackend);
                    }
                }
            }
            finally {
                writeLock.unlock();
            }
        }
        catch (ParserConfigurationException ex) {
            LOG.fatal(Logger.EVENT_FAILURE, "Could not create DocumentBuilder", ex);
        }
        catch (SAXException ex) {
            LOG.fatal(Logger.EVENT_FAILURE, "Could not parse '" + JAXWS_FILE + "'", ex);
        }
        catch (IOException ex) {
            LOG.fatal(Logger.EVENT_FAILURE, "Could not read '" + JAXWS_FILE + "'", ex);
        }
        catch (XPathExpressionException ex) {
            // we always use the same expression, so this should never occur
            LOG.fatal(Logger.EVENT_FAILURE, "Unexpected error in XPath expression", ex);
        }
    }

    private void startUpdateCheck()
    {
        Thread updateChecker = new Thread("CheckConfigFileDate") {
            @Override
            public void run()
            {
                // Runs on the new thread; readFromFile's synchronization serializes it with a
                // concurrent reload.
                if (jaxwsFile.lastModified() > fileDate) {
                    readFromFile();
                }
            }
        };
        // A daemon thread does not keep the JVM alive at shutdown.
        updateChecker.setDaemon(true);
        updateChecker.start();
    }

}
