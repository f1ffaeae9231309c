package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 
 * DllManager allows for Dll calls to the ERPLN system using a specific
 * connectionPoint, for which where previously declared.
 * 
 * ConnectionPoints can be created and changed in the plugin com.branerix.erpln.jca.ui.
 * A vector of connectionPoints is available from the wizard dialog.
 * 
 * To obtain a new DllManager instance, use the connectivity plugin. See the API in JCAPlugin.
 * Call getDllManager() of JCAPlugin.getDefault
 */
public class DllManager {
			
	private String mConnectionPointName;
	private Connection mConnection;
		
	/**
	 * Constructs a new DllManager object
	 * 
	 * @param connection
	 * @param connectionPointName
	 */
	public DllManager(
		Connection connection,
		String connectionPointName) 
	{
		mConnection = connection;
		mConnectionPointName = connectionPointName;
	}

	public String getConnectionPointName (){
		return mConnectionPointName;
	}
	
	/**
	 * Runs one function of a DLL over this manager's connection and returns the call's return
	 * parameter. The call is fully configured first, and the connection is attached only around
	 * execute().
	 */
	public Parameter execute(
		String iDllName,
		String iFunctionName,
		String iReturnType,
		Parameter[] parameters) throws Exception
	{
		Parameter param = null;
			
		try {	
			BaanDLLCall baanDLLCall = new BaanDLLCall();
			
			baanDLLCall.setDLL( iDllName);
			baanDLLCall.setFunction( iFunctionName);
			baanDLLCall.setParameters(parameters);
			baanDLLCall.setReturnType( iReturnType);
			baanDLLCall.attachConnection( mConnection);
			baanDLLCall.execute();
			baanDLLCall.detachConnection();
			param = baanDLLCall.getReturnParameter();
		}
		catch (BaanDLLCallException e) {
			// The failure is logged with the full exception, then rethrown as a plain Exception
			// carrying the function name, DLL name and message text.
			IStatus error = new Status(
					Status.ERROR, 
					JCAPlugin.PLUGIN_ID, 
					1, 
					"Error in execution of function '" + iFunctionName + "', on DLL '" + iDllName + "';" 
					+ e.toString(), 
					e);
			JCAPlugin.getDefault().getLog().log(error);
			throw new Exception("Error in execution of function '" + iFunctionName + "', on DLL '" + iDllName + "'; " 
					+ e.getMessage());
		}

		return param;
	}
	
	/**
	 * Closes the underlying JCA connection.
	 */
	public void closeConnection (){
		try {
			// Close failures are logged and swallowed. This connection is not in JCAPlugin's open
			// list, so plugin stop() does not close it.
			mConnection.close();	
		}
		catch (ResourceException e) {
			IStatus error = new Status(
					Status.ERROR, 
					JCAPlugin.PLUGIN_ID, 
					1, 
					"Close connection failed: " + e.toString(), 
					e);
			JCAPlugin.getDefault().getLog().log(error);
		}
	}
			
}
