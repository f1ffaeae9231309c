package sample.boi;

import com.garrarix.b3.boi1.BusinessObject;
import com.garrarix.b3.boi1.metadata.IPrimalMemberAccessor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Member accessor of the sample business objects (not part of the product): the member is the text
 * of one tag of the object's ERP XML.
 */
class TagAccessor implements IPrimalMemberAccessor
{
	private final String m_tag;

	TagAccessor(String tag)
	{
		m_tag = tag;
	}

	public Object getValue(Object instance)
	{
		Element tag = find((BusinessObject)instance);
		return tag == null ? null : tag.getTextContent();
	}

	public void setValue(Object instance, Object value)
	{
		Element tag = find((BusinessObject)instance);
		if (tag == null)
		{
			Element content = ((BusinessObject)instance).getInternalXMLContent();
			tag = (Element)content.appendChild(content.getOwnerDocument().createElement(m_tag));
		}
		tag.setTextContent((String)value);
	}

	private Element find(BusinessObject instance)
	{
		Element content = instance.getInternalXMLContent();
		for (Node node = content == null ? null : content.getFirstChild(); node != null; node = node.getNextSibling())
			if (m_tag.equals(node.getNodeName()))
				return (Element)node;
		return null;
	}

	public String getInternalXMLTagName()
	{
		return m_tag;
	}
}
