package com.melvitro.cldto.base.xml;

import com.melvitro.cldto.base.SpiritDto;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a client DTO as XML: an element named after the DTO, its fields as attributes named after
 * the tag constants of its class (array fields as one child element per item), and each child DTO
 * held in a field as a child element, written the same way. A specializer registered for a DTO
 * class takes over the children of that class.
 */
public class Dto2Xml
{
	private static final Logger logger = LogManager.getLogger(Dto2Xml.class);

	private static final String DTO_SUFFIX = "ClientDto";

	private final HashMap<Class<?>, Dto2XmlBaseSpecializer> specializers = new HashMap<Class<?>, Dto2XmlBaseSpecializer>();

	/** The DTO whose children are being written. */
	private SpiritDto currentDto;

	public void addSpecializer(Class<? extends SpiritDto> dtoClass, Dto2XmlBaseSpecializer specializer)
	{
		specializers.put(dtoClass, specializer);
	}

	/**
	 * @return a new document holding dto as its root element.
	 */
	public Document convert(SpiritDto dto) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().newDocument();
		Element root = document.createElement(getDtoName(dto));
		document.appendChild(root);
		processDto(dto, root, "0");
		return document;
	}

	public void log(String message)
	{
		logger.debug(message);
	}

	/**
	 * @return the simple class name of dto without the ClientDto suffix.
	 */
	public String getDtoName(SpiritDto dto)
	{
		String name = dto.getClass().getSimpleName();
		return name.endsWith(DTO_SUFFIX) ? name.substring(0, name.length() - DTO_SUFFIX.length()) : name;
	}

	public void addAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
	}

	/**
	 * Appends an element for child to parent and lets the specializer of the DTO being processed
	 * modify it.
	 */
	public Element createChildElementForChildDto(Element parent, SpiritDto child)
	{
		Element childElement = parent.getOwnerDocument().createElement(getDtoName(child));
		parent.appendChild(childElement);
		Dto2XmlBaseSpecializer specializer = currentDto == null ? null : specializers.get(currentDto.getClass());
		if (specializer != null) {
			specializer.createChildElementForChildDto(childElement, currentDto, this);
		}
		return childElement;
	}

	/**
	 * Writes the fields of dto into element, then its children (loopId names the position of dto
	 * in the tree for the log, "0-1" being the second child of the root).
	 */
	public void processDto(SpiritDto dto, Element element, String loopId) throws Exception
	{
		log("Dto2Xml.processDto: [" + loopId + "] " + getDtoName(dto));
		Object[] values = dto.getValues();
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null || values[i] instanceof SpiritDto) {
				continue;
			}
			if (values[i].getClass().isArray()) {
				for (int j = 0; j < Array.getLength(values[i]); j++) {
					Object item = Array.get(values[i], j);
					Element itemElement = element.getOwnerDocument().createElement(getFieldName(dto.getClass(), i));
					itemElement.setTextContent(String.valueOf(item));
					element.appendChild(itemElement);
				}
			} else {
				addAttribute(element, getFieldName(dto.getClass(), i), String.valueOf(values[i]));
			}
		}
		SpiritDto parentDto = currentDto;
		currentDto = dto;
		try {
			Dto2XmlBaseSpecializer specializer = specializers.get(dto.getClass());
			if (specializer != null) {
				specializer.processDtoChilds(dto, element, loopId, this);
			} else {
				int childNo = 0;
				for (Object value : values) {
					if (value instanceof SpiritDto) {
						SpiritDto child = (SpiritDto) value;
						processDto(child, createChildElementForChildDto(element, child), loopId + "-" + childNo++);
					}
				}
			}
		} finally {
			currentDto = parentDto;
		}
	}

	/**
	 * @return the name of the public static final int constant of a DTO class that holds tag.
	 */
	private static String getFieldName(Class<?> dtoClass, int tag) throws IllegalAccessException
	{
		for (Field field : dtoClass.getFields()) {
			int mod = field.getModifiers();
			if (field.getType() == int.class && Modifier.isStatic(mod) && Modifier.isFinal(mod) && field.getInt(null) == tag) {
				return field.getName();
			}
		}
		return "field" + tag;
	}
}
