package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the EventID element (the kind of audited event), holding a coded value.
 */
public interface EventIDType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "EventID";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
