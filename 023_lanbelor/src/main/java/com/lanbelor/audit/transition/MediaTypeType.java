package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the MediaType element (the medium of a media identifier), holding a coded value.
 */
public interface MediaTypeType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "MediaType";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
