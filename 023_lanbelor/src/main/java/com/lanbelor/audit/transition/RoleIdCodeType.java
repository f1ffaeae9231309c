package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the RoleIDCode element (the role of an active participant), holding a coded value.
 */
public interface RoleIdCodeType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "RoleIDCode";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
