/*
 * Converts XACML attribute content into an HL7 coded value for the herasaf engine, under the
 * datatype URI in ID. convertTo(List) walks the items in order and skips any that are not DOM
 * elements. It builds a CodedValue from the first element whose local name is CodedValue, copying
 * that element's code and codeSystem attributes. If no item matches, it throws SyntaxException.
 * The string overload wraps its argument in a one-item list, so it takes the same path.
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

public class Hl7CVDataTypeAttribute extends AbstractDataTypeAttribute<CodedValue> {

    public static final String ID = "urn:hl7-org:v3#CV";
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(Hl7CVDataTypeAttribute.class);

    public Hl7CVDataTypeAttribute() {
    	logger.debug("In hl7datatype initializer");
	}

	@Override
	public CodedValue convertTo(List<?> jaxbRepresentation) throws SyntaxException {
    
		try {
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

		    		// Only the first matching element counts, because the method returns at once.
		    		// Elements with other local names are passed over.
		    		if(el.getLocalName().equals("CodedValue"))
		    		{
		    			CodedValue cv = new CodedValue();
		    			
		    			// DOM getAttribute gives an empty value rather than null for an absent
		    			// attribute, so a missing code or codeSystem does not fail here.
		    			cv.setCode(el.getAttribute("code"));
		    			cv.setCodeSystem(el.getAttribute("codeSystem"));
				    	logger.debug("Found it and returning");
		    			return cv;
		    		}
		    	}
		    	else
		    	{
		    		// The cast assumes every item that is not an element is a String. Any other
		    		// type throws ClassCastException, which the catch below turns into
		    		// SyntaxException.
		    		logger.debug("Found a STRING:"+(String)obj+": skipping");
		    	}
	    	}
	    	logger.debug("Unable to find any hl7 data type");
	    	throw new SyntaxException("Unable to find any hl7 cv datatype");
	    } 
	    catch (Throwable e) 
	    {
	        // Catching Throwable also catches the SyntaxException thrown above and the
	        // NullPointerException from a null list. Either way the caller gets a new
	        // SyntaxException built from what was caught.
	        throw new SyntaxException(e);
	    }
	}

	/**
	 * A plain string holds no HL7 element, so it is treated as attribute content made of that
	 * string alone: it gives the SyntaxException, as convertTo(List) does.
	 */
	@Override
	public CodedValue convertTo(String jaxbRepresentation) throws SyntaxException {
		return convertTo(Collections.singletonList(jaxbRepresentation));
	}

	public String getDatatypeURI() {
        return ID;
    }
}
