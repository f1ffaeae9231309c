package com.branerix.erpln.soap.conversion;

import com.branerix.erpln.soap.XMLUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;

/**
 * Implementation of  XSL documents repository information based on a local folders
 */
public class XslRepository implements IXslRepository
{
	/** In case of blank (return) xsl element look for a default xsl in the store */
	private final static Object DEFAULT_XSL = "_default_";
	private final static Logger LOG = ESAPI.getLogger(XslRepository.class);
	private static DocumentBuilder s_docBuilder;

	/**
	 * If the builder cannot be created, s_docBuilder stays null. Every parse then throws, is
	 * logged and skipped, and the repository stays empty.
	 */
	static
	{
		try
		{
			DocumentBuilderFactory docFactory = XMLUtil.getSecureDocumentBuilderFactory();
			// Namespace awareness is required so XSLT instructions in the xsl namespace are
			// recognised when the DOM is later used as a stylesheet.
			docFactory.setNamespaceAware(true);

			s_docBuilder = docFactory.newDocumentBuilder();
		}
		catch (Throwable t)
        {
        	// Ignored; parsing in readFromFile will fail and be logged later.
    	}
	}

	/** The folder where this repository looks for service elements */
	private File m_xslFolder;

	/** The xsl elements retrieved from this repository's folder */
	private Map<String, Document> m_serviceXslElements;

	/** The singleton xsl repository. Its lifetime is the same as the context, so we don't have to care
	 * to undeploy the webapp */
	private static XslRepository s_instance;

	/**
	 * Creates a repository for *.xsl documents that will automatically track folder contents
	 * 
	 * @param folder The folder where to look for Service XSL documents
	 */
	private XslRepository(final File folder)
	{
		super();

		// Only enforced with assertions enabled. Otherwise a null folder fails with a
		// NullPointerException in synchronize.
		assert folder != null;

		m_serviceXslElements = new HashMap<String, Document>();
		m_xslFolder = folder;

		this.synchronize();
	}

	/**
	 * @return The singleton XslRepository instance, or null if {@link #getOrCreateInstance(File)} was
	 *         not yet called
	 */
	public static XslRepository getInstance()
	{
		return s_instance;
	}

	/**
	 * Get the singleton repository instance if available, else create a new repository instance
	 *
	 * @param folder The folder where to look for Service XSL documents
	 * @return   the repository instance
	 */
	public static XslRepository getOrCreateInstance(File folder)
	{
		// Once an instance exists, the folder argument of later calls is ignored.
		if (s_instance == null)
		{
			s_instance = new XslRepository(folder);
		}

		return s_instance;
	}

	@Override
	public final void synchronize()
		{
		LOG.debug(Logger.EVENT_UNSPECIFIED, "Synchronizing the XSL documents with the folder contents");
		// Cleared first so removed or no longer parseable files drop out. A missing folder leaves
		// the repository empty.
		m_serviceXslElements.clear();

		String[] xslFiles = m_xslFolder.list(new FilenameFilter()
            {
                        @Override
                        public boolean accept(File directory, String fileName)
                        {
                                //
                                // Only accept files having a xsl extension
                                //
                                return fileName.toLowerCase().endsWith(".xsl");
                        }
                });

		// The folder does not exist or cannot be read
		if (xslFiles == null)
			return;

		for (int i = 0; i < xslFiles.length; i++) {
			String fileName = xslFiles[i];
			// The filter is case-insensitive, so this cuts any four-character ".xsl" ending, e.g.
			// "Order.XSL" gives key "Order".
			String serviceName = fileName.substring(0, fileName.length()-4);
			File xslFile = new File(m_xslFolder, fileName);
			Document xslElement = readFromFile(xslFile);

				if (xslElement != null){
					LOG.debug(Logger.EVENT_UNSPECIFIED, "Added XSL document for service " + serviceName);
					// Names that differ only in extension case map to the same key, and whichever
					// is listed last wins.
					m_serviceXslElements.put(serviceName, xslElement);
				}
		}
	}

	/**
	 * @see com.branerix.erpln.soap.conversion.IXslRepository#getXSL(java.lang.String)
	 */
	@Override
	public Document getXSL(String serviceName)
	{
		Document result = m_serviceXslElements.get(serviceName);

		if (result == null)
		{
			// Fallback is the file "_default_.xsl". If that is absent too, the result stays null.
			result = m_serviceXslElements.get(DEFAULT_XSL);
		}

		if (result == null)
			LOG.warning(Logger.EVENT_UNSPECIFIED, "Could not find an XSL file for service " + serviceName);

		return result;
	}

	/**
	 * @see com.branerix.erpln.soap.conversion.IXslRepository#getServices()
	 */
	@Override
	public List<String> getServices()
	{
		// A copy, so callers cannot alter the map's keys through the returned list.
		return new ArrayList<String>(m_serviceXslElements.keySet());
	}

	
	/**
	 * Returns null on any parse failure, and synchronize then skips the file.
	 */
	private Document readFromFile(File xslFile)
	{
		Document result = null;
		try 
		{ 
			result = s_docBuilder.parse(xslFile);
		} 
		catch (Exception e) 
		{
			LOG.error(Logger.EVENT_FAILURE, "Error when trying to parse XSL file " + xslFile.getPath(), e);
		}
		return result;
	}
}
