package com.melvitro.cldto.base.xml;

import com.melvitro.cldto.base.SpiritDto;

import org.w3c.dom.Element;

/**
 * Changes how Dto2Xml writes the children of one DTO class (see Dto2Xml.addSpecializer).
 */
public interface Dto2XmlBaseSpecializer
{
	/**
	 * Writes the child DTOs of dto into parent, in place of Dto2Xml's own handling.
	 */
	void processDtoChilds(SpiritDto dto, Element parent, String loopId, Dto2Xml primConverter) throws Exception;

	/**
	 * Called for each child element Dto2Xml creates while dto is processed, to modify it.
	 */
	void createChildElementForChildDto(Element child, SpiritDto dto, Dto2Xml primConverter);
}
