package com.garrarix.b3.boi1;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IIteratorMetadata;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.MetadataUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of the generated business objects. A business object holds its content as the XML
 * that the ERP gives and takes ("internal" XML: tags named by getInternalXMLName of the members);
 * its metadata, found through the static retrieveMetadata of the subclass, maps that content to
 * the XML of the web service (tags named by the member names, root named by the proxy name).
 * Subclasses need a public no-argument constructor.
 */
public abstract class BusinessObject
{
	//===Primal types: the DCD types of the primal values=================

	private static final String[] PRIMAL_TYPES = {"string","boolean","i1","i2","i4","i8","int",
		"ui1","ui2","ui4","r4","r8","date","dateTime"};
	private static final int PT_STRING=0, PT_BOOLEAN=1, PT_R4=10, PT_R8=11, PT_DATE=12, PT_DATETIME=13;
	/** lowest and highest value of the integer types, by primal type */
	private static final long[][] INT_RANGES = {null,null,{Byte.MIN_VALUE,Byte.MAX_VALUE},
		{Short.MIN_VALUE,Short.MAX_VALUE},{Integer.MIN_VALUE,Integer.MAX_VALUE},
		{Long.MIN_VALUE,Long.MAX_VALUE},{Long.MIN_VALUE,Long.MAX_VALUE},{0,0xFFL},{0,0xFFFFL},
		{0,0xFFFFFFFFL}};
	private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * A parsed primal value: String, Boolean, Long, BigDecimal, LocalDate or LocalDateTime.
	 */
	public static class PrimalVal
	{
		public final Object value;

		PrimalVal(Object p_value)
		{	value=p_value;
		}
	}

	/**
	 * @param typeName a DCD type: string, boolean, i1, i2, i4, i8, int, ui1, ui2, ui4, r4, r8,
	 *        date, dateTime
	 * @return the primal type that the other primal methods take
	 * @throws IllegalArgumentException for another type name
	 */
	public static int
	getPrimalType(String typeName)
	{
		for (int i=0;i<PRIMAL_TYPES.length;i++)
			if (PRIMAL_TYPES[i].equals(typeName))
				return i;
		throw new IllegalArgumentException("Unknown primal type '"+typeName+"'");
	}

	/**
	 * Parses a value given in its DCD form: integers in their range, decimals without exponent
	 * limits, booleans as 1, 0, true or false, dates as yyyy-MM-dd, date-times as
	 * yyyy-MM-ddTHH:mm[:ss[.fff]] with an optional trailing Z. Strings are taken as they are,
	 * other values are trimmed.
	 * @throws IllegalArgumentException when the text is not a value of the type
	 */
	public static PrimalVal
	dcdStringToPrimalVal(String text, int primalType)
	{
		if (text==null)
			throw new IllegalArgumentException("No value for primal type '"+PRIMAL_TYPES[primalType]+"'");
		if (primalType==PT_STRING)
			return new PrimalVal(text);
		String t=text.trim();
		try
		{	switch (primalType)
			{
				case PT_BOOLEAN:
					if (t.equals("1")||t.equals("true"))
						return new PrimalVal(Boolean.TRUE);
					if (t.equals("0")||t.equals("false"))
						return new PrimalVal(Boolean.FALSE);
					break;
				case PT_R4:
					float f=new BigDecimal(t).floatValue();
					if (!Float.isInfinite(f))
						return new PrimalVal(new BigDecimal(Float.toString(f)));
					break;
				case PT_R8:
					double d=new BigDecimal(t).doubleValue();
					if (!Double.isInfinite(d))
						return new PrimalVal(new BigDecimal(Double.toString(d)));
					break;
				case PT_DATE:
					return new PrimalVal(LocalDate.parse(t));
				case PT_DATETIME:
					return new PrimalVal(LocalDateTime.parse(t.endsWith("Z") ? t.substring(0,t.length()-1) : t));
				default:
					long l=Long.parseLong(t);
					if (l>=INT_RANGES[primalType][0] && l<=INT_RANGES[primalType][1])
						return new PrimalVal(Long.valueOf(l));
			}
		}
		catch (NumberFormatException e)
		{	// reported below
		}
		catch (DateTimeParseException e)
		{	// reported below
		}
		throw new IllegalArgumentException("'"+text+"' is not a value of primal type '"+PRIMAL_TYPES[primalType]+"'");
	}

	/**
	 * Writes a primal value in its DCD form: booleans as 1 or 0, decimals without exponent and
	 * trailing zeros, date-times as yyyy-MM-ddTHH:mm:ss.
	 */
	public static String
	primalValToDcdString(PrimalVal value, int primalType)
	{
		switch (primalType)
		{
			case PT_BOOLEAN:
				return ((Boolean)value.value).booleanValue() ? "1" : "0";
			case PT_R4:
			case PT_R8:
				return ((BigDecimal)value.value).stripTrailingZeros().toPlainString();
			case PT_DATETIME:
				return DATETIME_FORMAT.format((LocalDateTime)value.value);
			default:
				return value.value.toString();
		}
	}

	//===XML content======================================================

	private Element m_content;

	/**
	 * @param content the XML of this object as the ERP gives it
	 */
	public void
	setInternalXMLContent(Element content)
	{	m_content=content;
	}

	/**
	 * @return the XML of this object as the ERP takes it, or null when none was set
	 */
	public Element
	getInternalXMLContent()
	{	return m_content;
	}

	/**
	 * Takes the content from the web service XML of this object. Its child elements are the
	 * members, by name; nested business objects in turn. Unless ignoreMetadata, an element that
	 * is no member is refused and primal values are checked and written in their DCD form;
	 * with ignoreMetadata, such an element is passed on to the ERP as it is and values are not
	 * checked.
	 * @throws IllegalArgumentException when the XML does not fit the metadata
	 */
	public void
	setXMLContent(Element xml, boolean ignoreMetadata)
	{
		IBusinessObjectMetadata metadata=retrieveOwnMetadata();
		Document doc;
		try
		{	DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc=dbf.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{	throw new RuntimeException(e);
		}
		Element content=doc.createElement(metadata.getProxyName());
		doc.appendChild(content);
		toInternal(metadata,xml,content,ignoreMetadata);
		m_content=content;
	}

	/**
	 * @return the web service XML of this object, an element named by the proxy name in the
	 *         given document, with the members in the order of the metadata
	 */
	public Element
	getXMLContent(Document doc)
	{
		IBusinessObjectMetadata metadata=retrieveOwnMetadata();
		Element xml=doc.createElement(metadata.getProxyName());
		if (m_content!=null)
			toExternal(metadata,m_content,xml);
		return xml;
	}

	private IBusinessObjectMetadata
	retrieveOwnMetadata()
	{	return MetadataUtil.getBusinessObjectMetadata(getClass().getName());
	}

	private static void
	toInternal(IBusinessObjectMetadata metadata, Element xml, Element content, boolean ignoreMetadata)
	{
		Document doc=content.getOwnerDocument();
		IMemberMetadata[] members=metadata.getMembers();
		for (Element child=firstChildElement(xml);child!=null;child=nextElement(child))
		{
			IMemberMetadata member=null;
			for (int i=0;i<members.length&&member==null;i++)
				if (members[i].getName().equals(nameOf(child)))
					member=members[i];
			if (member==null)
			{	if (!ignoreMetadata)
					throw new IllegalArgumentException("'"+nameOf(child)+"' is no member of "+metadata.getProxyName());
				content.appendChild(doc.importNode(child,true));
				continue;
			}
			Element value=doc.createElement(member.getInternalXMLName());
			IObjectMetadata type=member.getType();
			if (type.isPrimal())
			{	String text=child.getTextContent();
				if (!ignoreMetadata)
				{	int primal=getPrimalType(type.getTypeName());
					text=primalValToDcdString(dcdStringToPrimalVal(text,primal),primal);
				}
				value.setTextContent(text);
			}
			else
				toInternal(businessObjectType(type),child,value,ignoreMetadata);
			content.appendChild(value);
		}
	}

	private static void
	toExternal(IBusinessObjectMetadata metadata, Element content, Element xml)
	{
		Document doc=xml.getOwnerDocument();
		IMemberMetadata[] members=metadata.getMembers();
		for (int i=0;i<members.length;i++)
		{
			String tag=members[i].getInternalXMLName();
			IObjectMetadata type=members[i].getType();
			for (Element child=firstChildElement(content);child!=null;child=nextElement(child))
			{
				if (!nameOf(child).equals(tag))
					continue;
				Element value=doc.createElement(members[i].getName());
				if (type.isPrimal())
					value.setTextContent(child.getTextContent());
				else
					toExternal(businessObjectType(type),child,value);
				xml.appendChild(value);
			}
		}
	}

	private static IBusinessObjectMetadata
	businessObjectType(IObjectMetadata type)
	{	return type.isIterator() ? ((IIteratorMetadata)type).getBusinessObjectType() : (IBusinessObjectMetadata)type;
	}

	private static String
	nameOf(Node node)
	{	return node.getLocalName()!=null ? node.getLocalName() : node.getNodeName();
	}

	private static Element
	firstChildElement(Element parent)
	{	return elementFrom(parent.getFirstChild());
	}

	private static Element
	nextElement(Element element)
	{	return elementFrom(element.getNextSibling());
	}

	/** @return the node or the first element among its next siblings, or null */
	private static Element
	elementFrom(Node node)
	{	while (node!=null && node.getNodeType()!=Node.ELEMENT_NODE)
			node=node.getNextSibling();
		return (Element)node;
	}

	//===Methods of business objects======================================

	/**
	 * Runs a public method of a generated business object; its primal parameters are strings.
	 */
	public static class BoMethodAdapter implements IMethodImplementationAdapter
	{
		private final Method m_method;

		public BoMethodAdapter(Method method)
		{	m_method=method;
		}

		public Object
		invoke(Object instance, Object[] params)
			throws IllegalArgumentException, InvocationTargetException
		{
			try
			{	return m_method.invoke(instance,params);
			}
			catch (IllegalAccessException e)
			{	throw new IllegalArgumentException("Method "+m_method.getName()+" is not accessible",e);
			}
		}

		public Object
		invokeWithStrings(Object instance, Object[] params)
			throws IllegalArgumentException, InvocationTargetException
		{	return invoke(instance,params);
		}
	}
}
