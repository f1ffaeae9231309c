/*
 * Wraps a JCA-backed adapter held in m_impl and forwards connection handling, initialisation,
 * ping, close and query calls to it. Nested spec classes describe three kinds of back-end calls:
 * SQL queries with XML layouts, DLL calls, and query-by-DLL calls. The static factories wrap a
 * spec and its parameter metadata in a method adapter. When invokeWithStrings is called on such an
 * adapter, it checks the target instance and the argument count. It then splits the arguments into
 * primal-value strings and business objects using fillParameterArraysWithStrings, and dispatches
 * on its method number to the instance's m_impl. The layout and constructor XML for a query is
 * produced by walking the layout spec tree recursively.
 */
package com.garrarix.b3.boi1;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;
import com.garrarix.b3impl.boi1.metadata.MetadataFactory;
import com.branerix.erpln.util.XmlUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.resource.cci.Connection;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Declared abstract although it has no abstract methods, so only subclasses can be instantiated;
 * they supply the specs and call the protected helpers below.
 */
public abstract class BusinessObjectManager
{
	/**
	 * Every rejected operation throws this as an unchecked RuntimeException, not as BoiException,
	 * so handlers written for the declared checked exceptions do not catch it.
	 */
	private static final  String FUNCTIONALITY_NOT_IMPLEMENTED = "Functionality not implemented in this BOI JCA Bridge";
	/**
	 * Written to only in getLayout, at debug level, when a sublayout is flagged as a reference.
	 */
	private static final Logger LOG = org.apache.log4j.Logger.getLogger(BusinessObjectManager.class);
		
	/**
	 * Binary names of the private nested adapter classes, with '$' before the nested name; they
	 * are plain strings, so renaming a nested adapter does not update them.
	 */
	public static final String BSQ_METHOD_ADAPTER_CLASS_NAME = "com.garrarix.b3.boi1.BusinessObjectManager$BsqMethodAdapter";
	public static final String BDC_METHOD_ADAPTER_CLASS_NAME = "com.garrarix.b3.boi1.BusinessObjectManager$BdcMethodAdapter";
	public static final String QBD_METHOD_ADAPTER_CLASS_NAME = "com.garrarix.b3.boi1.BusinessObjectManager$QbdMethodAdapter";
	
	/**
	 * Empty hook: the license text passed in is discarded.
	 */
	protected void setContentLicense(final String p_licenseText) {}
	
	/**
	 * Constructor taking a name and a description; both arguments are ignored
	 * and the adapter is created as by the no-argument constructor.
	 * @param p_objectManagerName The name of the impl.
	 * @throws BoiException
	 */
	protected BusinessObjectManager(final String p_objectManagerName, final String p_objectManagerDescription) throws BoiException{
		this();
	}
	
	/**
	 * Creates the manager backed by a JCA adapter; a connection is attached afterwards.
	 * @throws BoiException
	 */
	protected BusinessObjectManager() throws BoiException {
		// The only assignment of m_impl; every delegating method and every method adapter
		// dereferences it, and the two-argument constructor reaches it through this().
		m_impl = new OwJcaAdapter();
	}	
	
	
	/**
	 * Attach a connection to this BOM
	 * @param p_conn The connection to attach (Boi JCA connection to server)
	 */
	public void attachConnection(final Connection p_conn){
		// Delegates to the adapter.
		m_impl.attachConnection(p_conn);
	}

	/**
	 * Detach a connection from this BOM
	 * @return the connection which was attached.    
	 */
	public Connection detachConnection(){
		// Returns whatever the adapter hands back; this class keeps no connection reference of its
		// own.
		return m_impl.detachConnection();
	}
	
	
	/**
	 * Public mutable holder whose fields are filled only by the two scope-checked subclass
	 * constructors; scope then holds one of their interned constants, and length may be null
	 * because it is never checked.
	 */
	public static class ParameterSpec
	{
		public boolean isElement;
		public String scope;
		public String typeName;
		public String dcdType;
		public String length;
	}

	
	/** 
	 * Adapter for Baan BOI1 Parameter specification
	 *
	 */
	protected static class QueryByDllParameterSpec extends ParameterSpec
	{
		/**
		 * These literals are interned, so they are the canonical instances that the constructor's
		 * reference comparisons test against.
		 */
		public static final String QBDP_SCOPE_OUT = "out".intern();
		public static final String QBDP_SCOPE_IN = "in".intern();
		public static final String QBDP_SCOPE_INOUT = "inout".intern();

		public QueryByDllParameterSpec(final boolean p_isElement, final String p_scope,
		                               final String p_typeName, final String p_dcdType,
		                               final String p_length) throws NullPointerException, IllegalArgumentException {
			// A null scope fails here with NullPointerException, before the other checks run.
			// Interning lets the next line compare by reference: a runtime-built "in" maps to
			// QBDP_SCOPE_IN, while "IN" is rejected because case matters.
			final String l_scope = p_scope.intern();
			if (l_scope != QBDP_SCOPE_OUT && l_scope != QBDP_SCOPE_IN && l_scope != QBDP_SCOPE_INOUT) {
				throw new IllegalArgumentException("value " + l_scope + " not valid for p_scope");
			}
			if (p_typeName == null) {
				throw new NullPointerException("p_typeName must not be null");
			}
			if (p_dcdType == null) {
				throw new NullPointerException("p_dcdType must not be null");
			}
			// Assignment starts only after every check has passed; length is stored as given, null
			// included.
			this.isElement = p_isElement;
			this.scope = l_scope;
			this.typeName = p_typeName;
			this.dcdType = p_dcdType;
			this.length = p_length;
		}
	}
	
	/** 
	 * Adapter for Baan BOI1 spec
	 */
	protected static class QueryByDllSpec
	{
		/**
		 * A zero-length array cannot be written to, so all instances can share it; it keeps
		 * getParameters from ever returning null.
		 */
		private static final QueryByDllParameterSpec[] QBD_EMPTY_PARAMETERS = new QueryByDllParameterSpec[0];

		public final String idName;
		public final String dllName;
		public final String methodName;
		public final String methodReturnTypeName;
		public final String methodReturnComponentTypeName;
		public final Class<?> returnObjectClass;
		private QueryByDllParameterSpec[] m_parameters = QBD_EMPTY_PARAMETERS;
		
		/**
		 * Only idName, dllName, methodName and returnObjectClass are required; both return type
		 * names may be null.
		 */
		public QueryByDllSpec(final String p_idName, final String p_dllName, final String p_methodName, final String p_methodReturnTypeName, final String p_methodReturnComponentTypeName, final Class<?> p_returnObjectClass) throws NullPointerException {
			if (p_idName == null) {
				throw new NullPointerException("p_idName must not be null");
			}
			if (p_dllName == null) {
				throw new NullPointerException("p_dllName must not be null");
			}
			if (p_methodName == null) {
				throw new NullPointerException("p_methodName must not be null");
			}
			if (p_returnObjectClass == null) {
				throw new NullPointerException("p_returnObjectClass must not be null");
			}
			this.idName = p_idName;
			this.dllName = p_dllName;
			this.methodName = p_methodName;
			this.methodReturnTypeName = p_methodReturnTypeName;
			this.methodReturnComponentTypeName = p_methodReturnComponentTypeName;
			this.returnObjectClass = p_returnObjectClass;
		}
		
		/**
		 * Returns the stored array itself rather than a copy, so writing into it changes this
		 * spec.
		 */
		public QueryByDllParameterSpec[] getParameters() {
			return this.m_parameters;
		}
		
		/**
		 * Null resets to the shared empty array, keeping the rule that the parameter array is
		 * never null.
		 */
		public void setParameters(final QueryByDllParameterSpec[] p_parameters) {
			if (p_parameters == null) {
				this.m_parameters = QBD_EMPTY_PARAMETERS;
			} else {
				this.m_parameters = p_parameters;
			}
		}
	}

	
	/**
	 * Adapter for Baan BOI1 query parameter specification.
	 */
	protected static class BaanSqlQueryParameterSpec
	{
		/**
		 * relatedColumn is optional; when it is null or empty, no "dd" attribute is written for
		 * the parameter.
		 */
		public final String typeName;
		public final String dcdType;
		public final String relatedColumn;
		
		public BaanSqlQueryParameterSpec(final String p_typeName, final String p_dcdType, final String p_relatedColumn) throws NullPointerException {
			if (p_typeName == null) {
				throw new NullPointerException("p_typeName must not be null");
			}
			if (p_dcdType == null) {
				throw new NullPointerException("p_dcdType must not be null");
			}
			this.typeName = p_typeName;
			this.dcdType = p_dcdType;
			this.relatedColumn = p_relatedColumn;
		}
	}
	
	protected static class BaanSqlQueryReturnTypeSpec{
		public final Class<?> returnElementClass;
		
		/**
		 * Constructor
		 * @param p_returnElementClass
		 * @throws NullPointerException if the parameter p_returnElementClass is null
		 */
		public BaanSqlQueryReturnTypeSpec(Class<?> p_returnElementClass) throws NullPointerException {
			// Fails fast so that code reading returnElementClass can rely on it being set.
			if (p_returnElementClass == null) {
				throw new NullPointerException("p_returnElementClass must not be null");
			}
			this.returnElementClass = p_returnElementClass;
		}
	}
	/**
	 * Adapter for Baan BOI1 spec
	 */
	protected static class BaanSqlQuerySpec
	{
		/**
		 * Shared zero-length default, as in QueryByDllSpec, so m_parameters is never null.
		 */
		private static final BaanSqlQueryParameterSpec[] BSQ_EMPTY_PARAMETERS = new BaanSqlQueryParameterSpec[0];

		public final String queryText;
		public final String idName;
		/**
		 * May be null; getLayoutXML and getConstructorXML then return null instead of building
		 * XML.
		 */
		public final BaanSqlQueryLayoutSpec layoutDef;
		/**
		 * Not checked, so it may be null.
		 */
		public final BaanSqlQueryReturnTypeSpec returnType;
		private BaanSqlQueryParameterSpec[] m_parameters = BSQ_EMPTY_PARAMETERS;
		
		/**
		 * Constructor
		 * @param p_queryText
		 * @param p_idName
		 * @param p_layoutDef
		 * @param p_returnType
		 * @throws NullPointerException if the parameter p_queryText or/and p_idName  is null
		 */
		public BaanSqlQuerySpec(final String p_queryText, final String p_idName, final BaanSqlQueryLayoutSpec p_layoutDef, final BaanSqlQueryReturnTypeSpec p_returnType) throws NullPointerException {
			if (p_queryText == null) {
				throw new NullPointerException("p_queryText must not be null");
			}
			if (p_idName == null) {
				throw new NullPointerException("p_idName must not be null");
			}
			this.queryText = p_queryText;
			this.idName = p_idName;
			this.layoutDef = p_layoutDef;
			this.returnType = p_returnType;
		}
		
		public BaanSqlQueryParameterSpec[] getParameters() {
			return this.m_parameters;
		}
		
		public void setParameters(final BaanSqlQueryParameterSpec[] p_parameters) {
			if (p_parameters == null) {
				this.m_parameters = BSQ_EMPTY_PARAMETERS;
			} else {
				this.m_parameters = p_parameters;
			}
		}
		
		/**
		 * Constructs the XML representation of the query 
		 * 
		 * @return the <layout> xml element specified
		 * by the structure of members layoutDef. If this container
		 * has not a layout definiton, null is returned.
		 */
		public Element getLayoutXML(){
			if(layoutDef != null){
				// A fresh document is created on each call. The layout root is created in it but
				// never appended to it, so the element returned is detached, with xmlDoc as its
				// owner.
				Document xmlDoc = XmlUtil.newDocument();
				Element rootNode = xmlDoc.createElement("layout");
				// getLayout builds the element named after layoutDef.typeName, with every
				// sublayout nested inside it.
				rootNode.appendChild(layoutDef.getLayout(xmlDoc));
				return rootNode;
			}else
				return null;
		}
		
		/**
		 * Constructs the XML representation of the query 
		 * 
		 * @return the <constructors> ... </constructors> xml element specified
		 * by the structure of members layoutDef. If this container
		 * has not a layout definiton, null is returned.
		 */
		public Element getConstructorXML(){
			if(layoutDef != null){
				Document xmlDoc = XmlUtil.newDocument();
				Element rootNode = xmlDoc.createElement("constructors");
				// Must come before getConstructor, which appends into p_doc.getFirstChild();
				// without it that call finds no child and fails with NullPointerException.
				xmlDoc.appendChild(rootNode);
				// Fills rootNode as a side effect and returns nothing.
				layoutDef.getConstructor(xmlDoc);
				return rootNode;
			}else
				return null;
		}
		
		/**
		 * Constructs the XML representation of the query parameter values
		 * 
		 * @param p_values the parameter values
		 * @return the document node $root/parameters where each child element specifies
		 * one parameter name (typeName) and value.
		 */
		public Element getParametersXML(final String[] p_values){
			// Values are matched by position: p_values[i] belongs to m_parameters[i]. A shorter
			// p_values array throws ArrayIndexOutOfBoundsException, and extra values are ignored.
			Document document = XmlUtil.newDocument();
			Element node = document.createElement("parameters");
			for (int i = 0; i < m_parameters.length; ++i) {
				// XmlUtil builds the child element from the parameter's typeName and its
				// positional value; the attributes are added below.
				final Element childNode = XmlUtil.createChildElementWithText(node, m_parameters[i].typeName, p_values[i]);
				final String relatedColumn = m_parameters[i].relatedColumn;

				// An empty string is treated like null. For example, relatedColumn "c" with
				// dcdType "d" gives the attributes dd="c" and dt="d", while relatedColumn "" gives
				// only dt="d".
				if((relatedColumn != null) && (relatedColumn.length() != 0)){
					childNode.setAttribute("dd",relatedColumn);
				}

				childNode.setAttribute("dt", m_parameters[i].dcdType);

				node.appendChild(childNode);
			}
			// Like the layout root, the returned element is not attached to its document.
			return node;
		}
		

	}
	
	
	/**
	 * BsqSubLayoutSpec
	 *
	 */
	protected static class BaanSqlQuerySubLayoutSpec
	{
		/**
		 * layoutDef is required. querySpec is not checked here, but getLayout and getConstructor
		 * read querySpec.idName, so they need it to be non-null.
		 */
		public final BaanSqlQueryLayoutSpec layoutDef;
		/**
		 * Its only effect in this class is a debug log line in getLayout; the XML produced is the
		 * same either way.
		 */
		public final boolean isReference;
		public final BaanSqlQuerySpec querySpec;
		public final boolean shouldAppendConstructor;
		public final boolean shouldProcessLayoutDef;
		
		public BaanSqlQuerySubLayoutSpec(final BaanSqlQueryLayoutSpec p_layoutDef, final boolean p_isReference, final BaanSqlQuerySpec p_querySpec, final boolean p_shouldAppendConstructor, final boolean p_shouldProcessLayoutDef) throws NullPointerException {
			if (p_layoutDef == null) {
				throw new NullPointerException("p_layoutDef must not be null");
			}
			this.layoutDef = p_layoutDef;
			this.isReference = p_isReference;
			this.querySpec = p_querySpec;
			this.shouldAppendConstructor=p_shouldAppendConstructor;
			this.shouldProcessLayoutDef = p_shouldProcessLayoutDef;
		}
	}
	
	
	/**
	 * Adapter for Baan BOI1 layout specification.
	 */
	protected static class BaanSqlQueryLayoutSpec
	{
		/**
		 * Shared empty default so that the recursive walks can loop over the sublayouts without a
		 * null check.
		 */
		private static final BaanSqlQuerySubLayoutSpec[] BSQ_EMPTY_SUBLAYOUTS = new BaanSqlQuerySubLayoutSpec[0];
		private BaanSqlQuerySubLayoutSpec[] m_subLayouts = BSQ_EMPTY_SUBLAYOUTS;

		public final String typeName;
		public final boolean isAlias;
		
		/**
		 * Constructor
		 * @param p_typeName
		 * @param p_isAlias
		 * @throws NullPointerException if the parameter p_typeName is null
		 */
		public BaanSqlQueryLayoutSpec(final String p_typeName, final boolean p_isAlias) throws NullPointerException {
			if (p_typeName == null) {
				throw new NullPointerException("p_typeName must not be null");
			}
			this.typeName = p_typeName;
			this.isAlias = p_isAlias;
		}
		
		public BaanSqlQuerySubLayoutSpec[] getSubLayouts() {
			return this.m_subLayouts;
		}
		
		/**
		 * Null resets to the empty array; a non-null array is stored by reference, not copied.
		 */
		public void setSubLayouts(final BaanSqlQuerySubLayoutSpec[] p_subLayouts) {
			if (p_subLayouts == null) {
				this.m_subLayouts = BSQ_EMPTY_SUBLAYOUTS;
			} else {
				this.m_subLayouts = p_subLayouts;
			}
		}
		
		
		/**
		 * Constructs the layout element named after typeName, with one child
		 * element per sublayout referring to its constructor.
		 * @param p_doc The XML document for building the xml element
		 * @return A Layout XML element.
		 */
		public Element getLayout(Document p_doc){
			// A null document is replaced with a new one, so callers may pass null; the returned
			// element then belongs to that new document.
			if(p_doc == null){
				p_doc = XmlUtil.newDocument();
			}
			
			// create the node
			final Element objNode = p_doc.createElement(this.typeName);

			//append the nodes specified by sublayouts
			BaanSqlQuerySubLayoutSpec[] subLayouts = this.getSubLayouts();
			// Builds the tree depth-first: each sublayout's own subtree is built before it is
			// tagged and attached. For example, layout "order" with one sublayout of type "line"
			// whose query id is "q1" yields <order><line href="#q1" type="constructor"/></order>.
			// The layouts must form a tree; a layout that contains itself would recurse without
			// end.
			for(int i=0; i< subLayouts.length; i++){
				//create the child node using the recursion. 
				Element childStructureNode = subLayouts[i].layoutDef.getLayout(p_doc);
				if(subLayouts[i].isReference)
				{
					LOG.debug("BOI on JCA, found layout with reference type association, using reference type aggregation"); 
				}
				// The href is "#" plus the query id, the same value getConstructor writes as the
				// constructor's id attribute; this is how each layout node points to its query.
				final String constructorId = subLayouts[i].querySpec.idName;
				childStructureNode.setAttribute("href", "#" + constructorId);
				childStructureNode.setAttribute("type", "constructor");
				//append the subnode
				objNode.appendChild(childStructureNode);
			}
			return objNode;
		}
		
		/**
		 * Appends one <constructor id="" language="BaanSQL"> element per sublayout,
		 * nested ones included, to the first child of the document. Each constructor holds a <query>
		 * element with the query text and, if the query has parameters, a
		 * <parameters> element with one child per parameter.
		 * 
		 * @param p_doc
		 */
		public void getConstructor(final Document p_doc){
			// Appends to the document's first child, which getConstructorXML sets to the
			// constructors element; on an empty document this is null and the appendChild call
			// below throws NullPointerException.
			Node rootNode = p_doc.getFirstChild();
			final BaanSqlQuerySubLayoutSpec[] subLayouts = this.getSubLayouts();
			
			// Writes constructors in pre-order, and only for sublayouts, never for the layout
			// itself. Example: if A has sublayouts B (query qB) and C (qC), and B has D (qD), the
			// order is qB, qD, qC. A query used by two sublayouts is written twice with the same
			// id.
			for(int j=0; j<subLayouts.length; j++){
				Element constructorNode = p_doc.createElement("constructor");
				final String id = subLayouts[j].querySpec.idName;
				final String queryText = subLayouts[j].querySpec.queryText;
				
				//set the <constructor> attributes
				constructorNode.setAttribute("id", id);
				constructorNode.setAttribute("language", "BaanSQL");
				
				//append the query to the constructor
				Element queryNode = p_doc.createElement("query");
				queryNode.appendChild(p_doc.createTextNode(queryText));
				constructorNode.appendChild(queryNode);
				
				//append the parameters to the constructor
				final BaanSqlQueryParameterSpec[] parameterSpecs = subLayouts[j].querySpec.m_parameters;
				// With no parameters, no parameters element is written at all.
				if(parameterSpecs != null && parameterSpecs.length >0){
					Element parametersNode = p_doc.createElement("parameters");
					for(int k=0; k< parameterSpecs.length; k++){
						Element parameterNode = p_doc.createElement(parameterSpecs[k].typeName);
						String relatedColumn = parameterSpecs[k].relatedColumn;

						if((relatedColumn != null) && (relatedColumn.length() != 0)){
							parameterNode.setAttribute("dd",relatedColumn);
						}
						parameterNode.setAttribute("dt", parameterSpecs[k].dcdType);
						parametersNode.appendChild(parameterNode);

						
					}
					constructorNode.appendChild(parametersNode);
				}
					
				//append the constructor xml node to the Document
				rootNode.appendChild(constructorNode);
				//append the constructors of the nested sublayouts using the recursion
				subLayouts[j].layoutDef.getConstructor(p_doc);
			}
		}
	}
	
	
	/**
	 * Adapter for Baan BOI1 spec
	 */
	protected static class BaanDllCallParameterSpec extends ParameterSpec{
		/**
		 * Same interned-constant scheme as QueryByDllParameterSpec, so the constructor below can
		 * compare by reference.
		 */
		public static final String BDCP_SCOPE_OUT = "out".intern();
		public static final String BDCP_SCOPE_IN = "in".intern();
		public static final String BDCP_SCOPE_INOUT = "inout".intern();

		public BaanDllCallParameterSpec(final boolean p_isElement,
                                    final String p_scope,
                                    final String p_typeName,
                                    final String p_dcdType,
                                    final String p_length)throws NullPointerException, IllegalArgumentException {
			// A null scope throws NullPointerException here; any value other than "out", "in" or
			// "inout" (matched with case) is rejected before any field is set.
			final String l_scope = p_scope.intern();
			if (l_scope != BDCP_SCOPE_OUT && l_scope != BDCP_SCOPE_IN && l_scope != BDCP_SCOPE_INOUT) {
				throw new IllegalArgumentException("value " + l_scope + " not valid for p_scope");
			}
			if (p_typeName == null) {
				throw new NullPointerException("p_typeName must not be null");
			}
			if (p_dcdType == null) {
				throw new NullPointerException("p_dcdType must not be null");
			}
			this.isElement = p_isElement;
			this.scope = l_scope;
			this.typeName = p_typeName;
			this.dcdType = p_dcdType;
			this.length = p_length;
		}
	}
	
	
	/**
	 * Adapter for Baan BOI1 spec
	 */
	protected static class BaanDllCallSpec
	{
		/**
		 * Shared empty default that keeps getParameters non-null.
		 */
		private static final BaanDllCallParameterSpec[] BDC_EMPTY_PARAMETERS = new BaanDllCallParameterSpec[0];
		
		public final String dllName;
		public final String methodName;
		public final String methodReturnTypeName;
		public final String methodReturnComponentTypeName;
		public final Class<?> returnObjectClass;
		private BaanDllCallParameterSpec[] m_parameters = BDC_EMPTY_PARAMETERS;
		
		/**
		 * Unlike QueryByDllSpec, there is no id; dllName, methodName and returnObjectClass are
		 * required, and both return type names may be null.
		 */
		public BaanDllCallSpec(final String p_dllName, final String p_methodName, final String p_methodReturnTypeName, final String p_methodReturnComponentTypeName, final Class<?> p_returnObjectClass) throws NullPointerException{
			if (p_dllName == null) {
				throw new NullPointerException("p_dllName must not be null");
			}
			if (p_methodName == null) {
				throw new NullPointerException("p_methodName must not be null");
			}
			if (p_returnObjectClass == null) {
				throw new NullPointerException("p_returnObjectClass must not be null");
			}
			this.dllName = p_dllName;
			this.methodName = p_methodName;
			this.methodReturnTypeName = p_methodReturnTypeName;
			this.methodReturnComponentTypeName = p_methodReturnComponentTypeName;
			this.returnObjectClass = p_returnObjectClass;
		}
		
		public BaanDllCallParameterSpec[] getParameters() {
			return this.m_parameters;
		}
		
		/**
		 * Null resets to the empty array; otherwise the caller's array is kept by reference.
		 */
		public void setParameters(final BaanDllCallParameterSpec[] p_parameters) {
			if (p_parameters == null) {
				this.m_parameters = BDC_EMPTY_PARAMETERS;
			} else {
				this.m_parameters = p_parameters;
			}
		
		}

	}

	
	/**
	 * Get meta data about Business Objects.
	 * @return IMetaDataFactory.
	 */
	protected static IMetadataFactory getMetadataFactory(){
		// Returns the instance from MetadataFactory.getInstance(); the method is static, so no
		// manager instance is needed.
		return MetadataFactory.getInstance();
	}

	
	/**
	 * Walks the metadata and the arguments in parallel by index, keeping a separate cursor for
	 * each output array. Business-object arguments go, in order, into p_boValues; primal arguments
	 * are converted to strings into p_ddValues. For example, metadata [primal, business object,
	 * primal] with arguments ["12", bo, "x"] fills ddValues[0], boValues[0] and ddValues[1]. The
	 * output arrays must be at least as long as their counts, or ArrayIndexOutOfBoundsException
	 * follows.
	 */
	private static void fillParameterArraysWithStrings(final String[] p_ddValues, final BusinessObject[] p_boValues, final Object[] p_parameters, IParameterMetadata[] p_parameterMetadata) throws IllegalArgumentException {
		int ddIdx = 0;
		int boIdx = 0;
		for (int i = 0; i < p_parameterMetadata.length; i++) {
			final IObjectMetadata itemType = p_parameterMetadata[i].getType();
			if (itemType instanceof IBusinessObjectMetadata) {
				final String tn = itemType.getTypeName();
				// Compares exact class names, so an instance of a subclass of the expected type is
				// rejected, and a null argument throws NullPointerException at getClass().
				if (!p_parameters[i].getClass().getName().equals(tn)) {
					throw new IllegalArgumentException("p_parameters[" + i + "] must be of type '" + tn + "' instead of '" + p_parameters[i].getClass().getName() + "'");
				}
				p_boValues[boIdx++] = (BusinessObject)p_parameters[i];
			} else if (itemType instanceof IPrimalObjectMetadata) {
				// The string is parsed into a PrimalVal and rendered back, so the value passed on
				// is the output of primalValToDcdString, not the caller's raw text. Exceptions
				// from dcdStringToPrimalVal other than ClassCastException propagate unchanged.
				final int primal = BusinessObject.getPrimalType(itemType.getTypeName());
				BusinessObject.PrimalVal pv;
				try {
					pv = BusinessObject.dcdStringToPrimalVal((String)p_parameters[i], primal);
				} catch (ClassCastException e) {
					throw new IllegalArgumentException("p_parameters[" + i + "] must be of type 'java.lang.String' instead of '" + p_parameters[i].getClass().getName() + "'");
				}
				p_ddValues[ddIdx++] = BusinessObject.primalValToDcdString(pv, primal);
			} else {
				// Reached for metadata that is neither business-object nor primal; the whole call
				// aborts with no partial result.
				throw new RuntimeException("Unrecognised parameter type in metadata: " + itemType);
			}
		}
	}

	
	/**
	 * Passes the argument to the adapter unchanged.
	 */
	public void initialize(String arg0) throws BoiException{
		m_impl.initializeAdapt(arg0);
	}
	
	public void ping() throws BoiException{
		m_impl.pingAdapt();
	}
	
	public void add(BusinessObject arg0)
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	public void introduce(BusinessObject arg0)
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	/**
	 * p_parameterValues is positional, matching the spec's parameter array.
	 */
	protected Iterator baanSqlQueryIterator(
			final BaanSqlQuerySpec p_queryDef,
			final String[] p_parameterValues ) throws BoiException
	{
		return m_impl.baanSqlQueryIterator(p_queryDef, p_parameterValues);
	}

	protected BusinessObject baanSqlQueryBusinessObject(
			final BaanSqlQuerySpec p_queryDef,
			final String[] p_parameterValues) throws BoiException, BoiApplicationException
	{
		return m_impl.baanSqlQueryBusinessObject(p_queryDef, p_parameterValues);
	}
	
	protected void addBaanSqlQuery(
			final BaanSqlQuerySpec p_queryDef,
			final String[] p_parameterValues) throws IllegalStateException
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	/**
	 * p_ddValues and p_boValues are expected in the split order produced by
	 * fillParameterArraysWithStrings.
	 */
	protected BusinessObject baanDllCallBusinessObject(final BaanDllCallSpec p_spec, final String[] p_ddValues, final BusinessObject[] p_boValues) throws BoiException, BoiApplicationException {
		return m_impl.baanDllCallBusinessObject(p_spec, p_ddValues, p_boValues);
	}
	
	protected Iterator queryByDllIterator(
			final QueryByDllSpec p_queryDef, final String[] p_parameterValues,
			final BusinessObject[] p_boParameters)
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}

	protected BusinessObject queryByDllBusinessObject(
			final QueryByDllSpec p_queryDef, final String[] p_parameterValues,
			final BusinessObject[] p_boParameters) throws BoiException, BoiApplicationException
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	/**
	 * Delegates to the adapter; the manager keeps no state of its own to reset.
	 */
	public void close(){
		m_impl.closeAdapt();
	}
	
	public void release(BusinessObject arg0)
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	public void remove(BusinessObject arg0)
	{
		throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
	}
	
	
		

	// Factory methods to create method adapters
	protected static IMethodImplementationAdapter createBdcMethodAdapter(final int p_methodNr, final BaanDllCallSpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrStringParameters, final int p_nrBoParameters) {
		// p_nrStringParameters and p_nrBoParameters must equal the numbers of primal and
		// business-object entries in p_parameterTypes, because invokeWithStrings sizes its arrays
		// from them.
		return new BdcMethodAdapter(p_methodNr, p_methodSpec, p_targetClass, p_parameterTypes, p_returnMetadata, p_nrStringParameters, p_nrBoParameters);
	}

	
	protected static IMethodImplementationAdapter createBsqMethodAdapter(final int p_methodNr, final BaanSqlQuerySpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrParameters) {
		// Takes a single count because this adapter builds only the string array: every parameter
		// must be primal.
		return new BsqMethodAdapter(p_methodNr, p_methodSpec, p_targetClass, p_parameterTypes, p_returnMetadata, p_nrParameters);
	}
	
	protected static IMethodImplementationAdapter createQbdMethodAdapter(final int p_methodNr, final QueryByDllSpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrStringParameters, final int p_nrBoParameters) {
		return new QbdMethodAdapter(p_methodNr, p_methodSpec, p_targetClass, p_parameterTypes, p_returnMetadata, p_nrStringParameters, p_nrBoParameters);
	}
	
	protected String date2String(Date date){
		return null;
    }
	
	protected String XMLNode2String(Node node){
		return null;
	}
	
	/**
	 * Uses the platform default charset, so the same bytes can decode differently on different
	 * JVMs.
	 */
	protected String ByteArray2String(byte[] data){
		return new String(data);
	}
	
	/**
	 * Method Adapter for Baan BOI1 spec
	 */

	private static class BdcMethodAdapter implements IMethodImplementationAdapter
	{
		private final Class<?> m_targetClass;
		/**
		 * Selects the dispatch branch in invokeWithStrings; only BDC_MNR_BUSINESSOBJECT has a case
		 * there.
		 */
		private final int m_methodNr;
		private final BaanDllCallSpec m_methodSpec;
		private final IParameterMetadata[] m_parameterTypes;
		private final int m_nrStringParameters;
		private final int m_nrBoParameters;
		
		public BdcMethodAdapter(final int p_mnr, final BaanDllCallSpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrStringParameters, final int p_nrBoParameters) {
			this.m_methodNr = p_mnr;
			this.m_methodSpec = p_methodSpec;
			this.m_targetClass = p_targetClass;
			this.m_parameterTypes = p_parameterTypes;
			this.m_nrStringParameters = p_nrStringParameters;
			this.m_nrBoParameters = p_nrBoParameters;
		}
		
		public Object invoke(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			return null;
		}

		/**
		 * Validation happens before the try block, so a wrong instance, a wrong argument count or
		 * a bad argument surfaces as IllegalArgumentException, not wrapped.
		 */
		public Object invokeWithStrings(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			// m_targetClass must be BusinessObjectManager or a subclass, otherwise the cast below
			// throws ClassCastException even after this check passes.
			if (!this.m_targetClass.isInstance(p_instance)) {
				throw new IllegalArgumentException("p_instance must be of type '" + this.m_targetClass.getName() + "'");
			}
			// Being nested, the adapter can read the outer instance's private m_impl and call the
			// adapter directly.
			final BusinessObjectManager obm = (BusinessObjectManager)p_instance;
			if (p_parameters == null || p_parameters.length != m_parameterTypes.length) {
				throw new IllegalArgumentException("p_parameters must be non-null with length " + m_parameterTypes.length);
			}
			// Sized from the counts given at creation; these must match the metadata exactly for
			// the arrays to be filled without gaps or overflow.
			final String[] ddVals = new String[m_nrStringParameters];
			final BusinessObject[] boVals = new BusinessObject[m_nrBoParameters];
			fillParameterArraysWithStrings(ddVals, boVals, p_parameters, this.m_parameterTypes);
			// Everything thrown inside, including the RuntimeException for an unknown method
			// number, is wrapped in InvocationTargetException, as with reflective calls.
			try {
				switch (this.m_methodNr) {
				case BDC_MNR_BUSINESSOBJECT:
					return obm.m_impl.baanDllCallBusinessObject(this.m_methodSpec, ddVals, boVals);
				default:
					throw new RuntimeException("com.garrarix.b3.boi1.BusinessObjectManager.BdcMethodAdapter.invokeWithStrings: Method number not recognised: " + this.m_methodNr);
				}
			} catch (Throwable e) {
				throw new InvocationTargetException(e);
			}
		}
	}
	

	private static class BsqMethodAdapter implements IMethodImplementationAdapter
	{
		private final Class<?> m_targetClass;
		private final int m_methodNr;
		private final BaanSqlQuerySpec m_methodSpec;
		private final IParameterMetadata[] m_parameterTypes;
		/**
		 * Total number of primal parameters; there is no business-object count.
		 */
		private final int m_nrParameters;
		
		public BsqMethodAdapter(final int p_mnr, final BaanSqlQuerySpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrParameters) {
			this.m_methodNr = p_mnr;
			this.m_methodSpec = p_methodSpec;
			this.m_targetClass = p_targetClass;
			this.m_parameterTypes = p_parameterTypes;
			this.m_nrParameters = p_nrParameters;
		}
		
		public Object invoke(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
		}
		
		public Object invokeWithStrings(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			if (!this.m_targetClass.isInstance(p_instance)) {
				throw new IllegalArgumentException("p_instance must be of type '" + this.m_targetClass.getName() + "'");
			}
			final BusinessObjectManager obm = (BusinessObjectManager)p_instance;
			if (p_parameters == null || p_parameters.length != m_parameterTypes.length) {
				throw new IllegalArgumentException("p_parameters must be non-null with length " + m_parameterTypes.length);
			}
			final String[] ddVals = new String[m_nrParameters];
			// Null is passed for the business-object array, so the metadata must list only primal
			// parameters; a business-object entry would throw NullPointerException when it is
			// stored.
			fillParameterArraysWithStrings(ddVals, null, p_parameters, this.m_parameterTypes);
			try {
				switch (this.m_methodNr) {
				// 0 returns a single object and 1 returns an iterator; any other number,
				// BSQ_MNR_ADD (2) included, reaches default and is wrapped.
				case BSQ_MNR_BUSINESSOBJECT:
					return obm.m_impl.baanSqlQueryBusinessObject(this.m_methodSpec, ddVals);
				case BSQ_MNR_ITERATOR:
					return obm.m_impl.baanSqlQueryIterator(this.m_methodSpec, ddVals);
				default:
					throw new RuntimeException("com.garrarix.b3.boi1.BusinessObjectManager.BsqMethodAdapter.invokeWithStrings: Method number not recognised: " + this.m_methodNr);
				}
			} catch (Throwable e) {
				throw new InvocationTargetException(e);
			}
		}
	}
	

	private static class QbdMethodAdapter implements IMethodImplementationAdapter
	{
		private final Class<?> m_targetClass;
		private final int m_methodNr;
		private final QueryByDllSpec m_methodSpec;
		private final IParameterMetadata[] m_parameterTypes;
		/**
		 * Together with m_nrBoParameters, this sizes the two arrays built in invokeWithStrings.
		 */
		private final int m_nrStringParameters;
		private final int m_nrBoParameters;
		
		public QbdMethodAdapter(final int p_mnr, final QueryByDllSpec p_methodSpec, final Class<?> p_targetClass, final IParameterMetadata[] p_parameterTypes, final IParameterMetadata p_returnMetadata, final int p_nrStringParameters, final int p_nrBoParameters) {
			this.m_methodNr = p_mnr;
			this.m_methodSpec = p_methodSpec;
			this.m_targetClass = p_targetClass;
			this.m_parameterTypes = p_parameterTypes;
			this.m_nrStringParameters = p_nrStringParameters;
			this.m_nrBoParameters = p_nrBoParameters;	
		}
		
		public Object invoke(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			throw new RuntimeException(FUNCTIONALITY_NOT_IMPLEMENTED);
		}
		
		
		public Object invokeWithStrings(final Object p_instance, final Object[] p_parameters) throws IllegalArgumentException, InvocationTargetException {
			if (!this.m_targetClass.isInstance(p_instance)) {
				throw new IllegalArgumentException("p_instance must be of type '" + this.m_targetClass.getName() + "'");
			}
			final BusinessObjectManager obm = (BusinessObjectManager)p_instance;
			if (p_parameters == null || p_parameters.length != m_parameterTypes.length) {
				throw new IllegalArgumentException("p_parameters must be non-null with length " + m_parameterTypes.length);
			}
			final String[] ddVals = new String[m_nrStringParameters];
			final BusinessObject[] boVals = new BusinessObject[m_nrBoParameters];
			// Splits the arguments the same way as BdcMethodAdapter; only the dispatch target
			// differs.
			fillParameterArraysWithStrings(ddVals, boVals, p_parameters, this.m_parameterTypes);
			try {
				switch (this.m_methodNr) {
				case QBD_MNR_BUSINESSOBJECT:
					// Calls m_impl directly rather than this class's protected queryByDll methods,
					// which throw instead of delegating.
					return obm.m_impl.queryByDllBusinessObject(this.m_methodSpec, ddVals, boVals);
				case QBD_MNR_ITERATOR:
					return obm.m_impl.queryByDllIterator(this.m_methodSpec, ddVals, boVals);
				default:
					throw new RuntimeException("com.garrarix.b3.boi1.BusinessObjectManager.QbdMethodAdapter.invokeWithStrings: Method number not recognised: " + this.m_methodNr);
				}
			} catch (Throwable e) {
				throw new InvocationTargetException(e);
			}
		}
	}
	
	
	/**
	 * Method numbers are scoped per adapter kind and overlap across kinds, so a number has meaning
	 * only together with the adapter class that switches on it.
	 */
	protected static final int BDC_MNR_BUSINESSOBJECT = 0;
	protected static final int BDC_MNR_VECTOR         = 1;
	
	protected static final int BSQ_MNR_BUSINESSOBJECT = 0;
	protected static final int BSQ_MNR_ITERATOR       = 1;
	protected static final int BSQ_MNR_ADD            = 2;
	
	protected static final int QBD_MNR_BUSINESSOBJECT = 0;
	protected static final int QBD_MNR_ITERATOR       = 1;
	
	/**
	 * Set by the no-argument constructor, which the other one calls; the method adapters reach
	 * it through the BusinessObjectManager instance they are invoked on.
	 */
	private OwJcaAdapter m_impl;

}
