package com.branerix.erpln.jca.connectivity;

import com.branerix.erpln.jca.bdeclient.BdeElementIterator;
import com.branerix.erpln.jca.bdeclient.BdeException;
import com.branerix.erpln.jca.bdeclient.BdeFilter;
import com.branerix.erpln.jca.bdeclient.BdeMessage;
import com.branerix.erpln.jca.bdeclient.BdeMessageIterator;
import com.branerix.erpln.jca.bdeclient.BdeMessageReference;
import com.branerix.erpln.jca.bdeclient.BdeSelection;
import com.branerix.erpln.jca.bdeclient.JcaBdeManager;
import com.branerix.erpln.jca.bdeclient.JcaBdeResultException;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

/**
 * 
 * BdeManager allows for Bde calls to the ERPLN system using a specific
 * connectionPoint, for which where previously declared.
 * 
 * ConnectionPoints can be created and changed in the plugin com.branerix.erpln.jca.ui.
 * A vector of connectionPoints is available from the wizard dialog.
 * 
 * To obtain a BdeManger instance, use the connectivity plugin. See the API in JCAPlugin.
 * Call getBdeManager() of JCAPlugin.getDefault
 */
public class BdeManager {
	String mConnectionPointName ;
	JcaBdeManager mJcaBdeManager;

	/**
	 * Constructs a BdeManager.
	 */
	protected BdeManager (JcaBdeManager iBdeManager, String iConnectionPointName){
		// The constructor is protected. JCAPlugin.getBdeManager creates instances and registers
		// the connection, so plugin stop() closes it too.
		mJcaBdeManager = iBdeManager;
		mConnectionPointName = iConnectionPointName;
	}
	
	/**
	 * Closes the connection and logs any errors.
	 */
	public void closeConnectionAndLogErrors (){
		// Logging happens inside closeConnection, so a BdeException never reaches the caller.
		closeConnection();
	}
	
	/**
	 * Closes the underlying JCA connection.
	 */
	public void closeConnection (){

		try {
			// A failure is logged to the plugin log with code 1 and then swallowed, so closing is
			// best effort.
			mJcaBdeManager.closeConnection();
		} catch (BdeException e) {
			IStatus error = new Status(
					Status.ERROR, 
					JCAPlugin.PLUGIN_ID, 
					1, 
					"Close connection failed: " + e.toString(), 
					e);
				JCAPlugin.getDefault().getLog().log(error);
		}
	}
	
	/**
	 * Sets the specific control attribute meta data for the connection. 
	 * 
	 * This should only be necessary, if the
	 * additionalControlArea is used with the bdeapi default Element.
	 * 
	 * It is only valid for the connection. 
	 * 
	 * This method should be invoked right after the creation of the BdeManager, 
	 * e.g. before any other operations, if used.
	 * 
	 * Note:
	 * Each additional Control Area consists of:
	 * 
	 * <tag lable="string" name="string" type="string" length="int" null="bool"/>
	 * 
	 */
	public void setSpecificControlAttributeMetaData(String iControlAttributeMetaData)
		throws BdeException
	{
		mJcaBdeManager.setSpecificControlAttributeMetaData(iControlAttributeMetaData);
	}
	
	/**
	 * Sets the specific control attribute for the connection.
	 * 
	 * This should only be necessary, if the
	 * additionalControlArea is used  with the bdeapi default Element.
	 * 
	 * It is only valid for the connection. 
	 *
	 */
	public void setSpecificControlAttribute(int iMetaDataIndex, String iValue)
		throws BdeException
	{
		mJcaBdeManager.setSpecificControlAttribute(iMetaDataIndex,iValue);
	}

	/**
	 * Gets the specific control attribute for the connection.
	 * 
	 * It is only valid for the connection. 
	 *
	 */
	public String getSpecificControlAttribute(int iMetaDataIndex)
		throws BdeException
	{
		return mJcaBdeManager.getSpecificControlAttribute(iMetaDataIndex);
	}

	/**
	 * Returns the connectionpoint name that is used for this connection.
	 * 
	 * @return String the name of the connectionpoint
	 */
	public String getConnectionPointName (){
		return mConnectionPointName;
	}
	
	/**
	 * Sets the Additional control Areas to be used with all 
	 * further executions.
	 * 
	 * @param iAdditionalControlAreaElement w3c element
	 * @throws BdeException Container
	 */
	public void setAdditionalControlAreaElement (final Element iAdditionalControlAreaElement)
		throws BdeException
	{
		mJcaBdeManager.setadditionalControlAreaElement(iAdditionalControlAreaElement);
	}
	
	/**
	 * Sets the value of iterator fetch size for the lists exectusion using this
	 * manager.
	 * 
	 * @param iIteratorFetchSize the new value of the fetch size
	 * @throws BdeException 
	 */
	public void setIteratorFetchSize (int iIteratorFetchSize)
		throws BdeException
	{
		mJcaBdeManager.setIteratorFetchSize( iIteratorFetchSize);
	}
	
	/**
	 * @return the value of iterator fetch size for this manager
	 */
	public int getIteratorFetchSize()
		throws BdeException{
		return mJcaBdeManager.getIteratorFetchSize();
	}
	
	/**
	 * Sets the processing scope for all operations send on this manager
	 *
	 */
	public void setProcessingScope(int iProcessingScope) throws BdeException{
		mJcaBdeManager.setProcessingScope(iProcessingScope);
	}
	
	/**
	 * Creates a new BdeFilter for this connection.
	 * 
	 * @return new BdeFilter
	 * @throws BdeException
	 */
	public BdeFilter createBdeFilter () 
		throws BdeException 
	{
		return mJcaBdeManager.createBdeFilter();
	}

	/**
	 * Creates a new BdeSelection for this connection.
	 * @return the new BdeSelection
	 */
	public BdeSelection createBdeSelection () 
		throws BdeException
	{
		return mJcaBdeManager.createBdeSelection();
	}

	/**
	 * This call will do a ping to the backend. If the connection is lost 
	 * or if there are any backend problems a BdeException is be thrown
	 * 
	 * @throws BdeException
	 */
	public void ping() throws BdeException {
		mJcaBdeManager.ping();
	}


	/**
	 * Execute a list on the bde with the given name and method.
	 * All rows with the filter and selection will be returned in an
	 * BdeIterator as soon as the JCA resource adapter receives
	 * those rows.
	 * 
	 * The way how this works, ie. if more then the buffersize of the backend
	 * gets returned, depends on the fact which JCA resource adapter,
	 * JdeCallNumberFactory or JdeCallServer is deployed.
	 *    
	 * @param iBdeName name of the Bde
	 * @param iBdeMethod
	 * @param iSelection
	 * @param iFilter
	 * @return BdeElementIterator with the result of the execute
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public BdeElementIterator executeList(
		String iBdeName,
		String iBdeMethod,
		BdeSelection iSelection,
		BdeFilter iFilter)
		throws
			BdeException,
			BdeResultException
	{
		// -1 means the number of returned objects has no maximum.
		return executeList(iBdeName, iBdeMethod, iSelection, iFilter, -1);
	}

  /**
   * Execute a list on the bde with the given name and method.
   * All rows with the filter and selection will be returned in an
   * BdeIterator as soon as the JCA resource adapter receives
   * those rows.
   * 
   * The way how this works, ie. if more then the buffersize of the backend
   * gets returned, depends on the fact which JCA resource adapter,
   * JdeCallNumberFactory or JdeCallServer is deployed.
   *    
   * @param iBdeName name of the Bde
   * @param iBdeMethod
   * @param iSelection
   * @param iFilter
   * @return BdeElementIterator with the result of the execute
   * @throws BdeException
   * @throws BdeResultException
   */
	public BdeElementIterator executeList(final String iBdeName,
																				final String iBdeMethod,
																			  final Element iSelection,
																			  final Element iFilter)
		throws
			BdeException,
			BdeResultException
	{
		// -1 means the number of returned objects has no maximum, as in the BdeSelection overload.
		return executeList(iBdeName, iBdeMethod, iSelection, iFilter, -1);
	}

	/**
	 * Execute a list on the bde with the given name and method.
	 * All rows with the filter and selection will be returned in an
	 * BdeIterator as soon as the JCA resource adapter receives
	 * those rows.
	 * 
	 * The indication <code>iMaxNrObjects > 0</code> will make sure
	 * that the number of objects will be max the value of MaxObjects specified.
	 * Set the maxobjects to -1 if you want all without a fixed boundary.
	 * 
	 * The way how this works, ie. if more then the buffersize of the backend
	 * gets returned, depends on the fact which JCA resource adapter,
	 * JdeCallNumberFactory or JdeCallServer is deployed.
	 *    
	 * @param iBdeName name of the Bde
	 * @param iBdeMethod
	 * @param iSelection
	 * @param iFilter
	 * @param iMaxNrObjects Maximum number of objects in the executed list
	 * @return BdeElementIterator with the result of the execute
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public BdeElementIterator executeList(final String iBdeName,
	    final String iBdeMethod,
	    final BdeSelection iSelection,
	    final BdeFilter iFilter,
	    final int iMaxNrObjects)
		throws
			BdeException,
			BdeResultException
	{		
		try {
			// Information messages are logged only after a successful call. A
			// JcaBdeResultException skips logging and is rethrown as a BdeResultException that
			// carries a status built from its message.
			BdeElementIterator i = mJcaBdeManager.executeList(iBdeName, iBdeMethod, iSelection, iFilter, iMaxNrObjects);
			logInformation();			
			return i;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}

	/**
	 * Execute a list on the bde with the given name and method.
	 * All rows with the filter and selection will be returned in an
	 * BdeIterator as soon as the JCA resource adapter receives
	 * those rows.
	 * 
	 * The indication <code>iMaxNrObjects > 0</code> will make sure
	 * that the number of objects will be max the value of MaxObjects specified.
	 * Set the maxobjects to -1 if you want all without a fixed boundary.
	 * 
	 * The way how this works, ie. if more then the buffersize of the backend
	 * gets returned, depends on the fact which JCA resource adapter,
	 * JdeCallNumberFactory or JdeCallServer is deployed.
	 *    
	 * @param iBdeName name of the Bde
	 * @param iBdeMethod
	 * @param iSelection
	 * @param iFilter
	 * @param iMaxNrObjects Maximum number of objects in the executed list
	 * @return BdeElementIterator with the result of the execute
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public BdeElementIterator executeList(final String iBdeName,
	    final String iBdeMethod,
	    final Element iSelection,
	    final Element iFilter,
	    final int iMaxNrObjects)
		throws
			BdeException,
			BdeResultException
	{		
		try {
			// This follows the same flow as the BdeSelection/BdeFilter overload: log information
			// on success, convert result exceptions.
			BdeElementIterator i = mJcaBdeManager.executeList(iBdeName, iBdeMethod, iSelection, iFilter, iMaxNrObjects);
			logInformation();			
			return i;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}
	
	/**
	 * Execute a special list on the bde with the given name and method.
	 * All rows with the <code>bdeElement</code> will be returned in a 
	 * BdeIterator as soon as the JCA resource adapter receives those
	 * rows.
	 * 
	 * The way how this works, ie. if more then the buffersize of the backend
	 * gets returned, depends on the fact which JCA resource adapter,
	 * JdeCallNumberFactory or JdeCallServer is deployed.
	 * 
	 * The difference to a normal execute list is the fact that here
	 * not a filter is delivered, an ERPLN filter element which will be
	 * sent to the backend, but a <code>bdeElement</code> containing the 
	 * attributes of the IInterface that needs to be found.
	 * 
	 * @param iBdeName name of the Bde
	 * @param iBdeMethod method name
	 * @param iSelection selectionElement
	 * @param iBdeElement the specific element
	 * @return result of call in BdeElementIterator
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public BdeElementIterator executeSpecialList(String iBdeName,
	    String iBdeMethod,
	    BdeSelection iSelection,
	    Element iBdeElement)
		throws
			BdeException,
			BdeResultException
	{		
		try {
			// Same flow: log information on success, convert result exceptions.
			BdeElementIterator i = mJcaBdeManager.executeSpecialList(iBdeName, iBdeMethod, iSelection, iBdeElement);
			logInformation();			
			return i;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}
		
	/**
	 * Performs execute show on the bde element with method with the selection.
	 * All the elements of the selection that are not mandatory or keys but
	 * contain values are considered equal. The returnvalue will be an
	 * element which is a combination of the filter and the selection
	 * combined.
	 * 
	 * @param iBdeElement the bde element
	 * @param iBdeMethod method name
	 * @param iSelection with the element or key fields filled in
	 * @param iFilter with the element filled in
	 * @return result of call in Element
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public Element executeShow(
	    Element iBdeElement, 
	    String iBdeMethod,
	    BdeSelection iSelection,
		BdeFilter iFilter
	)
	throws
		BdeException,
		BdeResultException
	{		
		try {
			// Same flow: log information on success, convert result exceptions.
			Element e = mJcaBdeManager.executeShow(iBdeElement, iBdeMethod, iSelection, iFilter);
			logInformation();			
			return e;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}

	/**
	 * Performs execute show on the bde element with method with the selection.
	 * All the elements of the selection that are not mandatory or keys but
	 * contain values are considered equal. The returnvalue will be an
	 * element which is a combination of the filter and the selection
	 * combined.
	 * 
	 * @param iBdeElement the bde element
	 * @param iBdeMethod method name
	 * @param iSelection with the element or key fields filled in
	 * @param iFilter with the element filled in
	 * @return result of call in Element
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public Element executeShow(
	    Element iBdeElement, 
	    String iBdeMethod,
	    Element iSelection,
		Element iFilter
	)
	throws
		BdeException,
		BdeResultException
	{		
		try {
			Element e = mJcaBdeManager.executeShow(iBdeElement, iBdeMethod, iSelection, iFilter);
			logInformation();			
			return e;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}

	
	/**
	 * Does the bde call and returns the result element.
	 * 
	 * @param iBdeName name of the Bde
	 * @param iMethodName method name
	 * @param iRequest bde request
	 * @return result of call in Element
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public Element doBdeCall(String iBdeName,
	    String iMethodName,
	    Element iRequest)
		throws
			BdeException,
			BdeResultException
	{
		// Unlike the execute methods, this delegates directly. No information is logged and no
		// result exception is converted here.
		return mJcaBdeManager.doBdeCall( iBdeName,iMethodName, iRequest);
	}
	
	/**
	 * Does a specific bde mehod call and returns the result element.
	 * 
	 * @param iBdeElement the bde element
	 * @param iMethodName method name
	 * @return result of call in Element
	 * @throws BdeException
	 * @throws BdeResultException
	 */
	public Element executeMethod( 
			final Element iBdeElement,
			final String iMethodName)
		throws
			BdeException,
			BdeResultException
	{
		try {
			// Same flow: log information on success, convert result exceptions.
			Element e = mJcaBdeManager.executeMethod( iBdeElement, iMethodName);
			logInformation();			
			return e;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}
	
	/**
	 * Executes a specific bde method with the given selection, filter
	 * and control attributes and returns the result element.
	 * 
	 * @param iBdeName name of the Bde
	 * @param iBdeMethod method name
	 * @param iSelection selection element
	 * @param iFilter filter element
	 * @param iControlAttributes control attributes element
	 * @return result of call in Element
	 * @throws BdeException, BdeResultException
	 */
	public Element executeMethod( 
			String iBdeName,
			String iBdeMethod,
			Element iSelection,
			Element iFilter,
			Element iControlAttributes
	)
	throws
		BdeException,
		BdeResultException
	{		
		try {
			Element e = mJcaBdeManager.executeMethod( iBdeName,
				iBdeMethod, iSelection, iFilter, iControlAttributes);
			logInformation();			
			return e;
		} catch (JcaBdeResultException e) {
			throw createBdeResultException(e);
		}
	}	
	
	/**
	 * Clear all information in jcaBdeManager
	 */
	public void clearInformation (){
		mJcaBdeManager.clearInformation();
	}

	/**
	 * @return true if the bdeapi has returned an information block
	 */
	public boolean hasInformation(){
		return mJcaBdeManager.hasInformation();
	}

	/**
	 * @return IStatus with the messages from the information area.
	 * @see org.eclipse.core.runtime.IStatus
	 */
	public IStatus getStatusFromInformation (){
		// Converts every message in the information area into an IStatus. It returns null when the
		// area holds no messages and the single status when there is one. Otherwise it returns a
		// MultiStatus whose severity becomes the highest of its children; for example, one WARNING
		// and one ERROR give ERROR.
		BdeMessage bdeMessage = null;
		
		try {
			BdeMessageIterator messageIterator = mJcaBdeManager.getInformation();
			Vector<IStatus> statusVector = new Vector<IStatus>();
      while ( messageIterator.hasMoreElements()){
      	bdeMessage = messageIterator.nextElement();
      	// With a null parent, each message comes back as its own top-level status.
      	IStatus status = getStatusFromBDEMessage( null, bdeMessage);
        statusVector.add( status);
      }//end while messageiterator
			int i = statusVector.size();
			if ( i == 0)
				return null;
			if ( i == 1 )
				return statusVector.firstElement();
			else {
				MultiStatus ms = new MultiStatus(
					JCAPlugin.PLUGIN_ID,
					IStatus.OK,
					"Found " + i + " Messages in Information area.",
					null);
				for( int c = 0; c < i; c++)
				  ms.add( statusVector.get(c));
				return ms;
			}
		} catch ( Exception ex){
			// Any failure while reading the messages yields one ERROR status instead of an
			// exception.
			return new Status (
				IStatus.ERROR,
				JCAPlugin.PLUGIN_ID,
				IStatus.OK,
				"Internal Error, creating IStatus form from Messages",
				ex);
		}
	}
	
	private void logInformation (){
		// Nothing is logged when the bdeapi returned no information block.
		if ( mJcaBdeManager.hasInformation()){
			IStatus status = getStatusFromInformation();
			JCAPlugin.getDefault().getLog().log(status);
		}
	}

	/**
	 * @param iResultException
	 * @return a new bderesult exception filled with details from result exception
	 */
	private BdeResultException createBdeResultException (
		JcaBdeResultException iResultException)
	{
		// The status stays null when the result exception carries no message. BdeResultException
		// is then built with a null status.
		IStatus status = null;
		try {
			BdeMessage bdeMessage = iResultException.getBdeMessage();
			if ( bdeMessage != null)
			status = getStatusFromBDEMessage( null, bdeMessage);
		} catch ( Exception ex){
			// If converting the message fails, this falls back to an ERROR status with the
			// original exception's text and cause.
			status = new Status (
				IStatus.ERROR,
				JCAPlugin.PLUGIN_ID,
				IStatus.OK,
				iResultException.getMessage(),
				iResultException);
		}
		return new BdeResultException( iResultException, status);
	}
	
	/**
	 * @param iParentStatus the status to add the reference info to
	 * @param iBdeMessage the message holding the reference
	 */
	private void addStatusFromMessageReference (
		MultiStatus iParentStatus, 
	  BdeMessage iBdeMessage)
	{
  	// Adds at most one INFO child holding the reference info. If reading the reference fails, an
  	// ERROR child is added instead, which raises the parent's severity to ERROR.
  	if ( iBdeMessage.hasMessageReference()){
  		try {
  			BdeMessageReference mr = iBdeMessage.getMessageReference();
  			if ( mr != null){
  				String mrInfo = mr.getMessageReferenceInfo();
  				IStatus newStatus = new Status(
  					Status.INFO,
  					JCAPlugin.PLUGIN_ID,
  					Status.OK,
  					mrInfo,
  					null);
  				iParentStatus.add( newStatus);
  			}
  		} catch ( Exception e){
  			IStatus newStatus = new Status (
  				IStatus.ERROR,
  					JCAPlugin.PLUGIN_ID,
  					IStatus.OK,
  					"Internal Error, getting MessageReferenceInfo from Message",
  					e);
  				iParentStatus.add( newStatus);
  		}
  	}
	}
	
	/**
	 * @param iParentStatus parent status or null
	 * @param iBdeMessage the message to convert
	 */
	private IStatus getStatusFromBDEMessage (
		MultiStatus iParentStatus, 
	  BdeMessage iBdeMessage)
	{
		// Converts one message and recurses into its details. With a parent, the result is added
		// to that parent and the parent is returned. Without one, the result itself is returned.
		IStatus mainStatus;
	  try { 
	  	String messageType = iBdeMessage.getMessageType();
	    int severity = IStatus.OK;
	    // Matching ignores case. Any other type, for example "Note", keeps severity OK.
	    if (messageType.equalsIgnoreCase("Information"))
	    	severity = IStatus.INFO;
	    else if (messageType.equalsIgnoreCase("Warning"))
	    	severity = IStatus.WARNING;
	    else if (messageType.equalsIgnoreCase("Error"))
	    	severity = IStatus.ERROR;
	    String message = iBdeMessage.getMessageText();
   	  // A plain Status is used only when the message has neither details nor a reference.
   	  // Otherwise a MultiStatus is needed so children can be added. That MultiStatus starts with
   	  // the message's own severity and is raised by any higher severity among its children.
   	  if ( !iBdeMessage.hasMessageDetails() && 
         	 !iBdeMessage.hasMessageReference()) {
   	  	mainStatus = new Status(
   	  		severity, 
   	  		JCAPlugin.PLUGIN_ID, 
   	  		Status.OK,
   	  		message,
   	  		null);
   	  } else {
   	  	final int messageSeverity = severity;
   	  	MultiStatus ms = new MultiStatus(
   	  		JCAPlugin.PLUGIN_ID,
   	  		Status.OK,
   	  		message,
   	  		null) {{ setSeverity(messageSeverity); }};
   		  addStatusFromMessageReference( ms, iBdeMessage);
   	  	mainStatus = ms;
   	  }
	  } catch ( BdeException e){
	  	// The result stays a MultiStatus when details exist, so the detail loop below can still
	  	// cast it.
	  	if ( iBdeMessage.hasMessageDetails())
	  		mainStatus = new MultiStatus( 
	  			JCAPlugin.PLUGIN_ID, 
	  			Status.OK, 
	  			e.toString(),
	  			e);
	    else
	    	mainStatus = new Status( 
	    		Status.ERROR, 
	    		JCAPlugin.PLUGIN_ID, 
	    		Status.OK, 
	    		e.toString(), 
	    		e); 
	  }
    try {
     	if ( iBdeMessage.hasMessageDetails() ){
     		BdeMessageIterator iter = iBdeMessage.getMessageDetails().getMessages();
	        while ( iter.hasMoreElements()){
	        	BdeMessage childBdeMessage = iter.nextElement();
	        	// The cast holds because mainStatus is a MultiStatus whenever hasMessageDetails()
	        	// is true, on both the normal and the BdeException path. The recursive call adds
	        	// each child to mainStatus, so its return value is not needed.
	        	getStatusFromBDEMessage( (MultiStatus)mainStatus, childBdeMessage);
	        }//end while
     	}//end if iBdeMessage with Details
   	} catch (Exception e) {
   		IStatus detailError = new Status (
   			IStatus.ERROR,
   			JCAPlugin.PLUGIN_ID,
   			IStatus.OK,
   			"Internal Error, getting MessageDetails from Message",
   			e);
   		if ( mainStatus instanceof MultiStatus)
   			((MultiStatus)mainStatus).add( detailError);
   		else
   			JCAPlugin.getDefault().getLog().log( detailError);
   	}
   	if ( iParentStatus == null)
   		return mainStatus;
   	iParentStatus.add( mainStatus);
		return iParentStatus; 
	}

}
