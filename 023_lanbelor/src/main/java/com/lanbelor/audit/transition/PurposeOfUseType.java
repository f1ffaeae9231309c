package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the PurposeOfUse element (why the event took place), holding a coded value.
 */
public interface PurposeOfUseType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "PurposeOfUse";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
