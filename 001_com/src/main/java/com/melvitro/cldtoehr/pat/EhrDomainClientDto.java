/*
 * Holds the three string fields of a patient identifier's assigning authority in an Object array
 * indexed by the tag constants. A parallel byte array records which fields have been set, and each
 * setter marks its own tag there. Generic code fills the object by number through setDtoValue,
 * which routes each tag to its typed setter and rejects any other tag.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.ClientDtoBase;

import java.io.Serializable;

/**
* The assigning authority (patient identity domain) of a patient identifier.
* Tags -------------------------- Fields--------------------------------
*   0   	 NamespaceID                  : String
*   1   	 AuthUniversalID              : String
*   2   	 AuthUniversalIDType          : String
*/

public class EhrDomainClientDto extends ClientDtoBase   implements Serializable
{
	public static final int NamespaceID = 0;
	public static final int AuthUniversalID = 1;
	public static final int AuthUniversalIDType = 2;

	public EhrDomainClientDto() 
	{
		// Both arrays are sized for tags 0 to 2, so a new field needs a constant, larger arrays
		// and a case in setDtoValue.
		values = new Object[3];
		modified = new byte[3];
		dtoDictIndex=2;
		dtoGroupIndex= 5;
	}

	public String getNamespaceID()
	{
		return (String)values[NamespaceID];
	}

	public void setNamespaceID(String namespaceID)
	{
		// The mark is set even when the value is null, so a field set to null differs from one
		// never set.
		modified[NamespaceID] = 1;
		values[NamespaceID] = namespaceID;
	}

	public String getAuthUniversalID()
	{
		return (String)values[AuthUniversalID];
	}

	public void setAuthUniversalID(String authUniversalID)
	{
		modified[AuthUniversalID] = 1;
		values[AuthUniversalID] = authUniversalID;
	}

	public String getAuthUniversalIDType()
	{
		return (String)values[AuthUniversalIDType];
	}

	public void setAuthUniversalIDType(String authUniversalIDType)
	{
		modified[AuthUniversalIDType] = 1;
		values[AuthUniversalIDType] = authUniversalIDType;
	}

	public void setDtoValue(int tag, Object value)
		throws Exception
	{
		switch(tag)
		{
			case 0: this.setNamespaceID((String)value); 
			break;
			case 1: this.setAuthUniversalID((String)value); 
			break;
			case 2: this.setAuthUniversalIDType((String)value); 
			break;
			// Any tag outside 0 to 2, such as 3 or -1, ends here with the tag number in the
			// message.
			default: throw new Exception("Unknown EhrDomainClientDto Tag:"+tag );
		}
	}
}
