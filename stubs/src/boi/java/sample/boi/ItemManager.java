/*
 * Builds the manager's metadata once and caches it in a static field under the class lock: four
 * methods, each described by parameter metadata and bound through an adapter to a BaanSQL query
 * spec, a DLL call spec or a query-by-DLL spec, all returning Item objects singly or as an
 * iterator.
 */
package sample.boi;

import com.garrarix.b3.boi1.BoiException;
import com.garrarix.b3.boi1.BusinessObjectManager;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;

/**
 * Sample business object manager, a stand-in for a generated one that a deployer drops into
 * WEB-INF/lib (not part of the product). BOI name "Item" (the class name without "Manager"); its
 * methods reach the ERP by each programming model:
 * findItem(code) and listItems(group) by BaanSQL query, readItem(code) by DLL call,
 * queryItems(example item) by query by DLL.
 */
public class ItemManager extends BusinessObjectManager
{
	private static final String ITEM = Item.class.getName();

	private static IManagerMetadata s_metadata;

	public ItemManager() throws BoiException
	{
		super();
	}

	public static synchronized IManagerMetadata retrieveMetadata()
	{
		if (s_metadata != null)
			return s_metadata;
		IMetadataFactory factory = getMetadataFactory();
		IParameterMetadata[] byCode = {factory.createParameterMetadata(IParameterMetadata.SCOPE_IN, "code",
			factory.createPrimalObjectMetadata("tcitem", "string", null), null)};
		IParameterMetadata[] byGroup = {factory.createParameterMetadata(IParameterMetadata.SCOPE_IN, "group",
			factory.createPrimalObjectMetadata("tcitgr", "string", null), null)};
		IParameterMetadata item = factory.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return", ITEM, null);
		IParameterMetadata items = factory.createParameterMetadata(IParameterMetadata.SCOPE_OUT, "return",
			factory.createIteratorMetadata(ITEM, null), null);

		BaanSqlQuerySpec find = sqlSpec("findItem", "select tcibd001.item, tcibd001.dsca, tcibd001.citg from tcibd001 where tcibd001.item = :item",
			new BaanSqlQueryParameterSpec("item", "string", "tcibd001.item"));
		BaanSqlQuerySpec list = sqlSpec("listItems", "select tcibd001.item, tcibd001.dsca, tcibd001.citg from tcibd001 where tcibd001.citg = :citg",
			new BaanSqlQueryParameterSpec("citg", "string", "tcibd001.citg"));
		BaanDllCallSpec read = new BaanDllCallSpec("otcboidll0001", "read.item", "void", null, Item.class);
		read.setParameters(new BaanDllCallParameterSpec[] {
			new BaanDllCallParameterSpec(false, "inout", "item", "string", "47"),
			new BaanDllCallParameterSpec(false, "out", "dsca", "string", "30")});
		QueryByDllSpec query = new QueryByDllSpec("queryItems", "otcboidll0001", "query.items", null, "Item", Item.class);
		query.setParameters(new QueryByDllParameterSpec[] {new QueryByDllParameterSpec(true, "in", "Item", "Item", null)});
		IParameterMetadata[] byExample = {factory.createParameterMetadata(IParameterMetadata.SCOPE_IN, "example", ITEM, null)};

		IMethodMetadata[] methods = {
			factory.createMethodMetadata("findItem", byCode, item,
				createBsqMethodAdapter(BSQ_MNR_BUSINESSOBJECT, find, ItemManager.class, byCode, item, 1), new String[] {"Item by its code"}),
			factory.createMethodMetadata("listItems", byGroup, items,
				createBsqMethodAdapter(BSQ_MNR_ITERATOR, list, ItemManager.class, byGroup, items, 1), new String[] {"Items of a group"}),
			factory.createMethodMetadata("readItem", byCode, item,
				createBdcMethodAdapter(BDC_MNR_BUSINESSOBJECT, read, ItemManager.class, byCode, item, 1, 0), new String[] {"Item read by the DLL"}),
			factory.createMethodMetadata("queryItems", byExample, items,
				createQbdMethodAdapter(QBD_MNR_ITERATOR, query, ItemManager.class, byExample, items, 0, 1), new String[] {"Items like the example, by the DLL"})};
		s_metadata = factory.createManagerMetadata(ItemManager.class.getName(), methods, new String[] {ITEM},
			new String[] {"Sample manager of items"});
		return s_metadata;
	}

	private static BaanSqlQuerySpec sqlSpec(String id, String query, BaanSqlQueryParameterSpec parameter)
	{
		BaanSqlQuerySpec spec = new BaanSqlQuerySpec(query, id, new BaanSqlQueryLayoutSpec("Item", false),
			new BaanSqlQueryReturnTypeSpec(Item.class));
		spec.setParameters(new BaanSqlQueryParameterSpec[] {parameter});
		return spec;
	}
}
