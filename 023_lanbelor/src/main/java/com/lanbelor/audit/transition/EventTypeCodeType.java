package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the EventTypeCode element (the transaction the event belongs to), holding a coded value.
 */
public interface EventTypeCodeType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "EventTypeCode";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
