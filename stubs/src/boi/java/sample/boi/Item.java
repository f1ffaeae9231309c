package sample.boi;

import com.garrarix.b3.boi1.BusinessObject;
import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;
import com.garrarix.b3impl.boi1.metadata.MetadataFactory;

/**
 * Sample business object, a stand-in for a generated one (not part of the product): an item with
 * its code, description and group. In the ERP's XML they are the tags "item", "dsca" and "citg".
 */
public class Item extends BusinessObject
{
	private static IBusinessObjectMetadata s_metadata;

	public Item()
	{
	}

	public static synchronized IBusinessObjectMetadata retrieveMetadata()
	{
		if (s_metadata == null)
		{
			IMetadataFactory factory = MetadataFactory.getInstance();
			IPrimalObjectMetadata string = factory.createPrimalObjectMetadata("tcitem", "string", null);
			IMemberMetadata[] members = {
				factory.createPrimalMemberMetadata("code", string, 1, 1, new TagAccessor("item"), new String[] {"Item code"}),
				factory.createPrimalMemberMetadata("description", string, 0, 1, new TagAccessor("dsca"), new String[] {"Description"}),
				factory.createPrimalMemberMetadata("group", string, 0, 1, new TagAccessor("citg"), new String[] {"Item group"})};
			s_metadata = factory.createBusinessObjectMetadata(Item.class.getName(), "Item", new IMethodMetadata[0], members,
				new String[] {"Item of the item master data"});
		}
		return s_metadata;
	}
}
