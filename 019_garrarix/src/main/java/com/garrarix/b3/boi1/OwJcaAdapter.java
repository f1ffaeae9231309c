package com.garrarix.b3.boi1;

import com.branerix.erpln.jca.ConnectionFactoryImpl;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.jca.dllclient.QueryByDLLCall;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;

import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provide access to JCA.
 * <p>
 */
public class
	OwJcaAdapter
{	
	
	//===================================Constants===============================================
	
	static final String FUNCTIONALITY_NOT_IMPLEMENTED = "Functionality not implemented in this BOI JCA Bridge";
	
	//===================================Static members===========================================
	
	private final static Logger LOG=Logger.getLogger(OwJcaAdapter.class);
				
	//===================================Static methods===========================================
	
	private static ConnectionFactoryImpl sm_factory;
	
	/**
	 * One factory is shared by every adapter instance, so a location set through setConfigLocation
	 * applies to all connections opened afterwards.
	 */
	static
	{	sm_factory=new ConnectionFactoryImpl();
	}
	
	/**
	 * Set the configuration location of the connection factory.
	 * @param location the configuration location
	 */
	public static void setConfigLocation(String location)
	{	sm_factory.setLocation(location);
	}

	
	//===================================Members==================================================
	
	protected Connection m_jcaconnection; //the JCA connection
	
	//===================================Member functions===============================================
		
	//----Connection creation----------------------------------------------------------------------
	
	void
	initializeAdapt(String initstring)throws BoiException		
	{	
	  try
	  {	ConnectionSpecImpl connectionSpec=new ConnectionSpecImpl(initstring);
		  m_jcaconnection=sm_factory.getConnection(connectionSpec); //<==== throws ResourceException
	  }
	  catch (ResourceException e)
	  { throw new BoiException("Failed to open JCA connection",e);
	  }
	}
	
	/**
	 * Attach the given JCA-connection to this instance.
	 * <p>
	 * Use this instead of <code>initializeAdapt()</code>.
	 * Once a JCA-connection has been attached, detach it using
	 * <code>detachConnection()</code>.
	 * 
	 * @param connection the JCA connection
	 */
	public void
	attachConnection(Connection connection)
	{	m_jcaconnection=connection;
	}
	
	/**
	 * Detach the attached JCA-connection from this instance.
	 * The JCA-connection previously attached will be return
	 * after it has been detached from this instance.
	 * If no JCA-connection has been attached, the return
	 * value will be <code>null</code>.
	 * 
	 * @return the JCA-connection that previously has been attached, or <code>null</code>.
	 * @see #attachConnection
	 */
	public Connection
	detachConnection()
	{	Connection connection=m_jcaconnection;
		// After detaching, the returned connection belongs to the caller, and this instance holds
		// none until one is attached or initialized again.
		m_jcaconnection=null;
		return connection;
	}
	
	void
	closeAdapt()
	{
	  try {
		m_jcaconnection.close();
	  } catch (ResourceException e) {
		e.printStackTrace(); // TODO: exceptionhandling
	  }
	}
	
	void
	pingAdapt()throws BoiException
	{
	}
	
	//----BaanSQL----------------------------------------------------------------------------------

	private Vector<Element> executeBaanSQL(BusinessObjectManager.BaanSqlQuerySpec spec,
										   String[] parameterValues)
		throws BoiException
	{	
		if (LOG.isDebugEnabled())
			LOG.debug("BOI on JCA, create BaanSQL request id='"+spec.idName+"'");
	  
		//===create query ===

	  	BaanSQLQuery bq=new BaanSQLQuery();
	  	bq.setQuery(spec.idName,spec.queryText);
	  	// The layout and constructor XML from the spec go to the query together with the parameter
	  	// XML built from parameterValues.
	  	Element tn=spec.getLayoutXML();	  	
	  	Element cn=spec.getConstructorXML();
	  	bq.setAdditionalInfo(spec.getParametersXML(parameterValues),tn,cn);


	  	//=== execute query
	  	try {
	  		// The query borrows the adapter's connection only for execute, and the connection is
	  		// detached before the dataset is read.
	  		bq.attachConnection(m_jcaconnection);
	  		bq.execute(); //<===== ( throws Exception ) 
	  		bq.detachConnection();
	  		return bq.getDataset();
	  	}
	  	catch (Exception e) {
	  		throw new BoiException("Execute Baan SQL Query failed",e);
	  	}
	}
  
	/**
	 * Create a BaanSQL execution.
	 * <p>
	 * @param spec descriptor of the BaanSQL query
	 *             that is to be executed
	 * @param parameterValues the parameters of the BaanSQL query
	 * @return the resulting BaanSQL query iterator
	 * @throws BoiException
	 */
	Iterator
	baanSqlQueryIterator(BusinessObjectManager.BaanSqlQuerySpec spec,
						  String[] parameterValues)
		 throws BoiException
	{
		BaanSQLQuery bq=new BaanSQLQuery();
		bq.setQuery(spec.idName,spec.queryText);
		Element tn=spec.getLayoutXML();
		Element cn=spec.getConstructorXML();
		bq.setAdditionalInfo(spec.getParametersXML(parameterValues),tn,cn);
			
		try
		{	bq.attachConnection(m_jcaconnection);
			// The connection stays attached to the query. XMLIterator fetches in batches and
			// detaches it only once a fetch reports no more data.
			return new XMLIterator(bq,spec.returnType.returnElementClass);
		}
		catch (Exception e)
		{	throw new BoiException("Failed to create Iterator",e);
		}				  
	}
  
	/**
	 * Create a BaanSQL execution.
	 * <p>
	 * @param spec descriptor of the BaanSQL query
	 *             that is to be executed
	 * @param parameterValues the parameters of the BaanSQL query
	 * @return the resulting BaanSQL BusinessObject,
	 *         or <code>null</code> if no data returned
	 * @throws BoiException
	 * @throws BoiApplicationException
	 */
	BusinessObject
	baanSqlQueryBusinessObject(BusinessObjectManager.BaanSqlQuerySpec spec,
				  String[] parameterValues)
		 throws BoiException, BoiApplicationException
	{	
		//======execute SQL
		Vector rd=executeBaanSQL(spec,parameterValues);       
	  
		
		
		//===prepare result
		if (rd.size()==0)
		return null;
	  	else
	  	{	try
	  		{	BusinessObject  bz=(BusinessObject)(spec.returnType.returnElementClass.getConstructor().newInstance());       
	  			// Only the first returned row is used and any further rows are ignored. The return
	  			// class needs a public no-argument constructor.
	  			bz.setInternalXMLContent((Element)rd.get(0));
	  			return bz;
	  		}
	  		catch (Exception e)
	  		{	throw new BoiException("Failed to create return BusinessObject",e);
	  		}
	  	}
		
	}
  
	//----QueryByDLL-------------------------------------------------------------------------------
	
	private Vector<Element> executeQueryByDLL(BusinessObjectManager.QueryByDllSpec spec, String[] parameterValues, BusinessObject[] businessObjects) throws BoiException {	
		if (LOG.isDebugEnabled())
			LOG.debug("BOI on JCA, create QueryByDLL request id='"+spec.idName+"'");
	  
		//======create query
		QueryByDLLCall qc=new QueryByDLLCall();
		qc.setDLL(spec.dllName);
		qc.setFunction(spec.methodName);
		
		  BusinessObjectManager.QueryByDllParameterSpec[] parmdefs=spec.getParameters();
		  // A primitive return type is mapped through convertType, while a component type name is
		  // passed unchanged. If both are null, no return type is set.
		  if (spec.methodReturnTypeName!=null)
		  	qc.setReturnType(convertType(spec.methodReturnTypeName));
		  else
			if (spec.methodReturnComponentTypeName!=null)
		  		qc.setReturnType(spec.methodReturnComponentTypeName); //<==TODO: check
		  // parameterValues and businessObjects are consumed in declaration order by two separate
		  // cursors; see convertParameters.
		  Parameter[] parms=convertParameters(parmdefs,parameterValues,businessObjects);
		  qc.setParameters(parms);
		
		//======execute query
		try
		{	qc.attachConnection(m_jcaconnection);
			Vector<Element> rs=qc.executeQueryByDLL(); //<== throws Exception
			qc.detachConnection();
			return rs;
		}
		catch (Exception e)
		{	throw new BoiException("Execute QueryByDLL failed",e);
		}
	}  
	
	/**
	 * Create a QueryByDLL execution.
	 * <p>
	 * @param spec descriptor of the QueryByDLL that is to be executed
	 * @param parameterValues the parameters of the QueryByDLL
	 * @param businessObjects the parameters of the QueryByDLL that are BusinessObjects
	 * @return the resulting iterator
	 * @throws BoiException
	 */
	Iterator
	queryByDllIterator(BusinessObjectManager.QueryByDllSpec spec,
					   String[] parameterValues,
					   BusinessObject[] businessObjects)
		throws BoiException
	{	Vector<Element> rs=executeQueryByDLL(spec,parameterValues,businessObjects);
		// The result is already fully fetched, so the iterator runs over the in-memory vector and
		// needs no connection.
		try
		{	return (Iterator)new XMLIterator(rs,spec.returnObjectClass);
		}
		catch (Exception e)
		{	throw new BoiException("Failed to create Iterator",e);
		}
	}
	
	/**
	 * Create a QueryByDLL execution.
	 * <p>
	 * @param spec descriptor of the QueryByDLL that is to be executed
	 * @param parameterValues the parameters of the QueryByDLL
	 * @param businessObjects the parameters of the QueryByDLL that are Business Objects
	 * @return the resulting BusinessObject, 
	 *         or <code>null</code> if no data returned
	 * @throws BoiException
	 * @throws BoiApplicationException
	 */
	BusinessObject
	queryByDllBusinessObject(BusinessObjectManager.QueryByDllSpec spec,
							 String[] parameterValues,
							 BusinessObject[] businessObjects)
		throws BoiException, BoiApplicationException
	{	Vector<Element> rd=executeQueryByDLL(spec,parameterValues,businessObjects);
		if (rd.size()==0)
			return null;
		else
		{	try
			{	BusinessObject  bz=(BusinessObject)(spec.returnObjectClass.getConstructor().newInstance());
				// As with the BaanSQL variant, only the first row becomes the returned object.
				bz.setInternalXMLContent(rd.get(0));
				return bz;
			}
			catch (Exception e)
			{	throw new BoiException("Failed to create return BusinessObject",e);
			}
		}
	}
	
	//----BaanDLLCall------------------------------------------------------------------------------
	
	/**
	 * Convert the given DCD-type to the JCA-type.
	 * <p>
	 * Integer types are mapped to "int" and "r4" to "r8";
	 * all other types are returned unchanged.
	 * @param type the DCD-type, the type to be converted
	 * @return the converted type
	 */
	private String convertType(String type)
	{	//Types: "i1","i2","i4","ui4","ui1","ui2","r4","i8","int","string"
		// For example, "i1", "i2", "i4" and "ui1", "ui2", "ui4" become "int", and "r4" becomes
		// "r8". Types such as "i8" and "string" pass through unchanged.
		if (type.equals("i4")||
			type.equals("i2")||
			type.equals("i1")   )
			return "int" ;
		else
		if (type.equals("r4"))
	   		return "r8";
		else
		if (type.equals("ui4")||
			type.equals("ui2")||
			type.equals("ui1")   )
			return "int";
		else
	   		return type;
	}
  
	/**
	 * Create a BaanDLLCall execution.
	 * <p>
	 * @param spec descriptor of the BaanDLLCall that is to be executed
	 * @param parameterValues the parameters of the BaanDLLCall
	 * @param businessObjects the parameters of the BaanDllCall that are Business Objects
	 * @return the resulting BusinssObject
	 * @throws BoiException
	 * @throws BoiApplicationException
	 */
	BusinessObject
	baanDllCallBusinessObject(BusinessObjectManager.BaanDllCallSpec spec,
					  		  String[] parameterValues,
					  		  BusinessObject[] businessObjects)
		 throws BoiException, BoiApplicationException
	{	
		if (LOG.isDebugEnabled())
			LOG.debug("BOI on JCA, create BaanDLL request dll='"+spec.dllName+"' function='"+spec.methodName+"'");
	  
		//======create call
		BaanDLLCall bc=new BaanDLLCall();
		bc.setDLL(spec.dllName);
		bc.setFunction(spec.methodName);
		BusinessObjectManager.BaanDllCallParameterSpec[] parmdefs=spec.getParameters();
		if (spec.methodReturnTypeName!=null)
			bc.setReturnType(convertType(spec.methodReturnTypeName));
		else
			if (spec.methodReturnComponentTypeName!=null)
				bc.setReturnType(spec.methodReturnComponentTypeName); //<==TODO: check
		Parameter[] parms=convertParameters(parmdefs,parameterValues,businessObjects);
		bc.setParameters(parms);
		//======execute query
		try
		{	bc.attachConnection(m_jcaconnection);
			bc.execute();
			bc.detachConnection();
			// The parameters are read after execute, so they carry the values the call returned.
			Parameter[] bps=bc.getParameters();
			//======
			Element bpe=bc.getResponseXMLDocument().createElement(bc.getFunction());
			//======return param
			Parameter rp=bc.getReturnParameter();
			// The result element is named after the function. It holds the return value first
			// (omitted for "void"), then every parameter whose scope is not "in", in declaration
			// order.
			if(!rp.getType().equals("void"))
				addXMLParameter(bpe,rp);
			//======BAAN-parameters
			for (int i=0;i<bps.length;i++)
				if (!bps[i].getScope().equals("in"))
					addXMLParameter(bpe,bps[i]);
			//=====
		  	BusinessObject  bz;
		  	try
		  	{	bz=(BusinessObject)(spec.returnObjectClass.getConstructor().newInstance());
		  		bz.setInternalXMLContent(bpe);
		  	}
		  	catch (Exception e)
		  	{	throw new BoiException("Failed to create return BusinessObject",e);
		  	}
		  	return bz;
		}
		catch (BaanDLLCallException e)
		{	throw new BoiException("Baan DLL call failed",e);
		}
	}
	
  	//Appends the given parameter to the element, as a node or as a text element
	private static void
	addXMLParameter(Element addend,Parameter parm)
	{	String bname=parm.getName();
		// A node-valued parameter is appended as is. A null node adds nothing, so that parameter
		// is then absent from the result.
		if (parm.isNode())
		{
			Node bpremnode=parm.getXMLValue();
			if (bpremnode!=null)
		  		addend.appendChild(bpremnode);
		}
		else
		{
			String bpremstring=parm.toString();
			Element elstr=addend.getOwnerDocument().createElement(bname);
			// These are the numeric types convertType produces. Empty text becomes "0", so a
			// numeric element never has empty content.
			if (parm.getType().equals("i8") ||
					parm.getType().equals("int")||
					parm.getType().equals("r8") )
                if (bpremstring.length()==0) // empty numeric value becomes "0"
                    bpremstring="0";
	          elstr.appendChild(addend.getOwnerDocument().createTextNode(bpremstring));
	          addend.appendChild(elstr);
		}
	}
	
	/**
	 * Builds one Parameter per definition, keeping the definition order. Business-element values
	 * are taken from bzobs and all other values from parmvals. For example, definitions [in
	 * string, out int, inout element, in int] take parmvals[0], bzobs[0] and parmvals[1].
	 */
	private Parameter[]
	convertParameters(BusinessObjectManager.ParameterSpec[] parmdefs,
					  String[] parmvals,
					  BusinessObject[] bzobs)
	{	Parameter[] pl=new Parameter[parmdefs.length];
		int pi=0;
		int bi=0;
		for (int i=0;i<parmdefs.length;i++)
		{	Parameter p=new Parameter(parmdefs[i].typeName,parmdefs[i].scope);
			if (parmdefs[i].isElement)	
				p.setIsBusinessElement();
			else
				p.setType(convertType(parmdefs[i].dcdType));
			// A null or empty length leaves the default. Text that is not an integer throws
			// NumberFormatException.
			if (parmdefs[i].length!=null&&parmdefs[i].length.length()!=0)
				p.setStringLength(Integer.parseInt(parmdefs[i].length));
			// "out" parameters get no value and advance neither cursor. A "string" value is set
			// directly; other types go through changeValue.
			if (!parmdefs[i].scope.equals("out"))
			{	if (parmdefs[i].isElement)
				{	p.setValue(bzobs[bi].getInternalXMLContent());				
					bi++;
				}
				else
				{	if (parmdefs[i].dcdType.equals("string"))
						p.setValue(parmvals[pi]);
					else
						p.changeValue(parmvals[pi]);
					pi++;
				}
			}
			pl[i]=p; 
	  	}	
		return pl;
	}
}
