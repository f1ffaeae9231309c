package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;

/**
 * Internal class implementing {@link IPrimalObjectMetadata}. The type name is the DCD type
 * (string, i4, r8, date, ...), which BusinessObject.getPrimalType maps to its primal kind.
 */
class PrimalObjectMetadata
	extends AbstractObjectMetadata
	implements IPrimalObjectMetadata
{
	private final String m_domain;

	/**
	 * The conversion info of the generated code is checked like a description; this runtime
	 * converts by the DCD type alone.
	 */
	PrimalObjectMetadata(String p_domain,
						 String p_type,
						 String[] p_conversionInfo,
						 boolean p_readOnly)
		throws IllegalArgumentException
	{
		super(p_type, null, p_readOnly);
		if (p_domain==null || p_domain.length()==0)
			throw new IllegalArgumentException("p_domain must be non-null and length > 0");
		if (p_conversionInfo!=null && containsNulls(p_conversionInfo))
			throw new IllegalArgumentException("p_conversionInfo must have non-null contents");
		m_domain=p_domain;
	}

	public String
	getDomain()
	{	return m_domain;
	}

	/**
	 * Writes "Domain<type>", for example "tcitem<string>".
	 */
	static void
	appendTypeString(StringBuffer io_buffer, IPrimalObjectMetadata p_metadata)
	{
		io_buffer.append(p_metadata.getDomain());
		io_buffer.append('<');
		io_buffer.append(p_metadata.getTypeName());
		io_buffer.append('>');
	}

	public String
	toString()
	{
		StringBuffer buffer = new StringBuffer();
		appendTypeString(buffer, this);
		return buffer.toString();
	}

	public boolean
	isPrimal() { return true; }

	public String
	getDCDType() { return getTypeName(); }
}
