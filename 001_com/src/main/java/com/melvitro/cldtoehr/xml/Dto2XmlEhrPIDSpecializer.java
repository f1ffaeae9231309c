package com.melvitro.cldtoehr.xml;

import com.melvitro.cldto.base.SpiritDto;
import com.melvitro.cldto.base.xml.Dto2Xml;
import com.melvitro.cldto.base.xml.Dto2XmlBaseSpecializer;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;

import org.w3c.dom.Element;

/**
 * Specializes the Dto2Xml conversion for EhrPIDClientDto: writes the attached domain
 * as child element and, if a local working domain is set, marks the child element
 * with the attribute localPix.
 */
public class Dto2XmlEhrPIDSpecializer implements Dto2XmlBaseSpecializer
{
	/**
	 * null means createChildElementForChildDto adds no localPix attribute at all.
	 */
	private String _localWorkingDom = null;
	
	/**
	 * Hint: If locWorkDom is not null then the ChildElement for the domain will get an
	 * attribute localPix representing if this pix-dto's domain matches the local
	 * working pid-domain -> localPix-true.
	 * @param locWorkDom
	 */
	public Dto2XmlEhrPIDSpecializer(String locWorkDom)
	{
		_localWorkingDom = locWorkDom;
	}
	
	/**
	 * Receives an SpiritDto and a XML-Parent element to add. Adds the domain of the
	 * EhrPIDClientDto as child to the XML element.
	 * @param pix
	 * @param parent
	 * @param loopId
	 * @param primConverter
	 * @throws Exception
	 */
	//----------+-------------------------------------+-----------------------
    public void processDtoChilds(SpiritDto pix, Element parent, String loopId, Dto2Xml primConverter) throws Exception 
    //----------+-------------------------------------+-----------------------
	{
	    primConverter.log("Dto2XmlEhrPIDSpecializer.processDtoChilds: (specialized for EhrPidClientDto): [" + loopId + "] ### START ### ");
	    // pix must be an EhrPIDClientDto; any other SpiritDto throws ClassCastException here.
	    EhrPIDClientDto ehrPixDto = (EhrPIDClientDto) pix;
	    EhrDomainClientDto pixDom = ehrPixDto.getDomain();
	    // A missing domain is only logged, so no child element is written for it.
	    if (pixDom == null) {
	        // no domain attached -> abort
	        primConverter.log("Dto2XmlEhrPIDSpecializer.processDtoChilds: (specialized for EhrPidClientDto): [" + loopId + "]  No IdentityDomainDto found in this PixDto");
	    } else {
	        // start processing childDto
	        String dtoName = primConverter.getDtoName(pixDom);
	        primConverter.log("Dto2XmlEhrPIDSpecializer.processDtoChilds: (specialized for EhrPidClientDto): [" + loopId + "]  creating ChildElement for " + dtoName);
	        // The child element is created first so that processDto writes the domain's fields
	        // into it rather than into parent.
	        Element child_El = primConverter.createChildElementForChildDto(parent, pixDom);
	        primConverter.log("Dto2XmlEhrPIDSpecializer.processDtoChilds: (specialized for EhrPidClientDto): [" + loopId + "]  calling primConverter.processDto for " + dtoName);
	        // The "-0" suffix marks the single child in the loop id; for example, loop "3" becomes
	        // "3-0".
	        primConverter.processDto(pixDom, child_El, loopId + "-0");
	    }
	    primConverter.log("Dto2XmlEhrPIDSpecializer.processDtoChilds: (specialized for EhrPidClientDto): [" + loopId + "] ### END ### ");
	}
	
    
	/**
	 * If a local working domain is set, adds the attribute localPix to the child
	 * element, telling whether the pix-domain matches the locWorkDom.
	 * 
	 * @param el_child
	 * @param pix
	 * @param primConverter
	 */
	//----------+------------------------------------+---------------------------
    public void createChildElementForChildDto(Element el_child, 
            SpiritDto pix, 
            Dto2Xml primConverter) 
    //----------+------------------------------------+---------------------------
	{
	    // called from primeConverter to be able to modify the created child
	    primConverter.log("Dto2XmlEhrPIDSpecializer.createChildElementForChildDto: locWorkDom= " + _localWorkingDom);
	    // When no local working domain is set, the attribute is left out rather than written as
	    // "false".
	    if (_localWorkingDom != null) {
	        EhrDomainClientDto dom = ((EhrPIDClientDto) pix).getDomain();
	        // A missing domain or a null auth universal ID gives null here, and equals(null) is
	        // false, so such a pix gets localPix "false".
	        String domId = dom == null ? null : dom.getAuthUniversalID();
	        primConverter.log("Dto2XmlEhrPIDSpecializer.createChildElementForChildDto: pixDom= " + domId);
	        // This is an exact, case-sensitive string match.
	        if (_localWorkingDom.equals(domId)) {
	            primConverter.log("Dto2XmlEhrPIDSpecializer.createChildElementForChildDto: (specialized for EhrPidClientDto): -> localPix");
	            primConverter.addAttribute(el_child, "localPix", "true");
	        } else {
	            primConverter.log("Dto2XmlEhrPIDSpecializer.createChildElementForChildDto: (specialized for EhrPidClientDto): -> no localPix");
	            primConverter.addAttribute(el_child, "localPix", "false");
	        }    
	    }
	}
	
	/**
	 * @param localWorkingDom
	 */
	//----------+--------------------------+-----------------------
    public void setLocalWorkingDom(String localWorkingDom) 
    //----------+--------------------------+-----------------------
	{
		// This only affects later calls to createChildElementForChildDto; elements already created
		// keep their attribute.
		_localWorkingDom = localWorkingDom;
	}
	
	/**
	 * @return string
	 */
	//----------+----------------------------+-----------------------
    public String getLocalWorkingDom() 
    //----------+----------------------------+-----------------------
	{
		return _localWorkingDom;
	}
}
