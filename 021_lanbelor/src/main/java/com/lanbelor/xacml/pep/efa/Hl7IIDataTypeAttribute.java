/*
 * Converts XACML attribute content into an HL7 instance identifier, under the datatype URI in ID.
 * convertTo(List) scans the items in order and builds an InstanceIdentifier from the first DOM
 * element whose local name is InstanceIdentifier. It copies that element's extension and root
 * attributes. Unlike the coded-value converter, it returns null when nothing matches instead of
 * throwing. The string overload wraps its argument in a one-item list, which holds no element, so
 * it yields null or a SyntaxException.
 */
package com.lanbelor.xacml.pep.efa;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.herasaf.xacml.core.SyntaxException;
import org.herasaf.xacml.core.dataTypeAttribute.impl.AbstractDataTypeAttribute;
import org.w3c.dom.Element;

public class Hl7IIDataTypeAttribute extends AbstractDataTypeAttribute<InstanceIdentifier> {

    public static final String ID = "urn:hl7-org:v3#II";
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(Hl7IIDataTypeAttribute.class);

    public Hl7IIDataTypeAttribute() {
    	logger.debug("In hl7datatype initializer");
	}

	@Override
	public InstanceIdentifier convertTo(List<?> jaxbRepresentation) throws SyntaxException {
    
		try {
	    	
	    	logger.debug("In convertTo"+jaxbRepresentation.size());
	    	logger.debug("In convertTo"+jaxbRepresentation.size());
	    	logger.debug("Trying to iterate");
	    	Iterator<?> ite = jaxbRepresentation.iterator();
	    	Object obj=null;
	    	while(ite.hasNext())
	    	{
		    	logger.debug("Iteration!!!");
	    		obj = ite.next();

		    	if(obj instanceof Element)
		    	{
			    	Element el = (Element) obj;
			    	logger.debug("Found "+el.getLocalName());
		    		// DOM gives a null local name for an element created without namespace
		    		// support. Calling equals on it throws NullPointerException, which the catch
		    		// turns into SyntaxException.
		    		if(el.getLocalName().equals("InstanceIdentifier"))
		    		{
		    			InstanceIdentifier ii = new InstanceIdentifier();
		    			
		    			ii.setExtension(el.getAttribute("extension"));
		    			ii.setRoot(el.getAttribute("root"));
				    	logger.debug("Found it and returning");
		    			return ii;
		    		}
		    	}
		    	else
		    	{
		    		// A non-String item fails this cast with ClassCastException, which is wrapped
		    		// below.
		    		logger.debug("Found a STRING:"+(String)obj+": skipping");
		    	}
	    	}
	    	// This is reached for an empty list or a list with no matching element. Callers get
	    	// null, not an exception, in those cases.
	    	return null;
	    } 
	    catch (Throwable e) 
	    {
	        // Any failure, including a null list, reaches the caller as a SyntaxException built
	        // from the caught throwable.
	        throw new SyntaxException(e);
	    }
	}

	/**
	 * A plain string holds no HL7 element, so it is treated as attribute content made of that
	 * string alone: it gives null, as convertTo(List) does.
	 */
	@Override
	public InstanceIdentifier convertTo(String jaxbRepresentation) throws SyntaxException {
		return convertTo(Collections.singletonList(jaxbRepresentation));
	}

	public String getDatatypeURI() {
        return ID;
    }
}
