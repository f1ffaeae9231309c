package com.lanbelor.audit.transition;

import javax.xml.namespace.QName;

/**
 * Interface for the ParticipantObjectIDTypeCode element (the kind of identifier of a participant object), holding a coded value.
 */
public interface ParticipantObjectIDTypeCodeType extends AuditCodedValue
{
	/** Element local name. */
	public final static String DEFAULT_ELEMENT_LOCAL_NAME = "ParticipantObjectIDTypeCode";

	/** Element name. */
	public final static QName DEFAULT_ELEMENT_NAME = new QName(DEFAULT_ELEMENT_LOCAL_NAME);
}
