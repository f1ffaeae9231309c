package com.branerix.erpln.soap.conversion;

import com.branerix.erpln.soap.XMLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of a message converter using a repository for XSL documents and a factory for giving a
 * Transformer implementation. 
 */
public class MessageConverter implements IMessageConverter {

	/**
	 * Map a BDE which ends with an underscore and number to the base business object. 
	 */
	private static final Pattern BDE_WITH_NUMBER = Pattern.compile("^(\\S+)_\\d+$");
	private static final Logger LOG = ESAPI.getLogger(MessageConverter.class);
	/**
	 * Shared by all converters. A new Transformer is built from it on every call, so no
	 * Transformer state carries over between conversions.
	 */
	private static TransformerFactory factory = XMLUtil.getSecureTransformerFactory();
	private IXslRepository xslRepository;

	public MessageConverter(IXslRepository repository)
	{
		this.xslRepository = repository;
	}

	@Override
	public Document convert(Element source, final String solanaService)
	{
		// Checked first so the whole element is not turned into a string when debug logging is
		// off.
		if(LOG.isDebugEnabled())
		{
			LOG.debug(Logger.EVENT_UNSPECIFIED, "Transforming XML message for service " + solanaService);
			LOG.debug(Logger.EVENT_UNSPECIFIED, "Before transformation: " + XMLUtil.XmlToString(source));
		}

		// This may be the repository's default stylesheet rather than one named after the service.
		Document stylesheet = xslRepository.getXSL(solanaService);
		if (stylesheet != null)
		{    
			final Source xslSource = new DOMSource(stylesheet);
			final Source messageSource = new DOMSource(source);
			try 
			{
    			// Process transformation
    			Transformer transformer = factory.newTransformer(xslSource);
    			// The stylesheet gets the name with any trailing "_<digits>" removed, e.g.
    			// "Order_12" gives "Order".
    			transformer.setParameter("BdeName", getBdeName(solanaService));
    			final DOMResult outputTarget = new DOMResult();
    			transformer.transform(messageSource, outputTarget);
    			// A DOMResult without a preset node is filled with a new Document by the
    			// transformer, which is why this cast holds.
    			Document transformedDocument = (Document)outputTarget.getNode();
    			if(LOG.isDebugEnabled())
    			{
    				LOG.debug(Logger.EVENT_UNSPECIFIED, "After transformation: " + XMLUtil.XmlToString(transformedDocument));
    			}
    			return transformedDocument;
			}
			catch (TransformerConfigurationException e)
			{
				LOG.error(Logger.EVENT_FAILURE, "Error when creating an XML Transformer", e);
			} 
			catch (TransformerException e)
			{
				LOG.error(Logger.EVENT_FAILURE, "Error during transformation of XML message", e);
			}
		}

		// Reached when there is no stylesheet or the transformation threw. Callers must treat the
		// null return as failure.
		LOG.info(Logger.EVENT_FAILURE, "Transformation of XML message failed for service " + solanaService);
		
		return null;
	}
	
	/**
	 * Get the bde name from a solana service.
	 * If the solana service ends with an underscore followed by a number, that suffix will be stripped from it.
	 * The result of this method is that any reference to the 'real' business object reference will be stripped
	 * from the solana service name.
	 * 
	 * @param solanaService Any solana service name.
	 */
	public static String getBdeName(String solanaService)
	{
		// Greedy \S+ strips only the last numeric suffix, so "A_B_7" gives "A_B". "_5" and names
		// with whitespace come back unchanged. A null name throws from matcher().
		final Matcher m = BDE_WITH_NUMBER.matcher(solanaService);
		if (m.matches())
		{
			return m.group(1);
		}
		else
		{
			return solanaService;
		}
	}
}
