/*
 * Holds a patient ID string and its nested EhrDomainClientDto under tags 0 and 1. It uses the same
 * value array, set marks and tag-routed setDtoValue as the domain DTO.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.ClientDtoBase;

import java.io.Serializable;

/**
* A patient identifier with the domain that assigned it.
* Tags -------------------------- Fields--------------------------------
*   0   	 PatientID                    : String
*   1   	 Domain                       : EhrDomainClientDto
*/

public class EhrPIDClientDto extends ClientDtoBase   implements Serializable
{
	public static final int PatientID = 0;
	public static final int Domain = 1;

	public EhrPIDClientDto() 
	{
		values = new Object[2];
		modified = new byte[2];
		dtoDictIndex=1;
		dtoGroupIndex= 5;
	}

	public String getPatientID()
	{
		return (String)values[PatientID];
	}

	public void setPatientID(String patientID)
	{
		modified[PatientID] = 1;
		values[PatientID] = patientID;
	}

	public EhrDomainClientDto getDomain()
	{
		return (EhrDomainClientDto)values[Domain];
	}

	public void setDomain(EhrDomainClientDto domain)
	{
		modified[Domain] = 1;
		// The domain object is stored by reference, so later changes made through its setters show
		// through this DTO.
		values[Domain] = domain;
	}

	public void setDtoValue(int tag, Object value)
		throws Exception
	{
		switch(tag)
		{
			case 0: this.setPatientID((String)value); 
			break;
			// The value must be an EhrDomainClientDto or null; anything else fails the cast with
			// ClassCastException.
			case 1: this.setDomain((EhrDomainClientDto)value); 
			break;
			default: throw new Exception("Unknown EhrPIDClientDto Tag:"+tag );
		}
	}
}
