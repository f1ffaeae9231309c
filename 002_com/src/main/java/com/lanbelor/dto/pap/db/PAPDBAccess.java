/*
 * Stores and reads consent records (PAPDto rows) keyed by a patient identifier, using the
 * DtoConnect and IDGenerator handed to DBAccess. At class load, static blocks register fixed
 * state, type and info-flag keys under three named code system resources. The integer values of
 * those keys are what get written to, and filtered on, in the State, Type and InfoFlag fields. The
 * query methods open the connection only if it is not already open, and close it in finally only
 * when they opened it, so a caller holding an open connection keeps it across calls.
 * replaceConsent ties the parts together: it queries active rows of the same ID and type, marks
 * them inactive through update, then adds the new row through insert, and every write first passes
 * validateConsent.
 */
package com.lanbelor.dto.pap.db;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IntStringKey;
import com.lanbelor.dto.pap.PAPDto;
import com.lanbelor.dto.pap.PAPDtoHandle;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.DTOSQLQueryIdent;
import com.lanbelor.exception.info.SExceptionInfoDTO;
import com.lanbelor.exception.info.SExceptionInfoPAPDto;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.id.IDGenerator;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PAPDBAccess extends DBAccess
{
  /**
   * Shared handle passed to every filter and to insert, update and delete on this instance, except
   * where a method builds its own handle for return fields.
   */
  protected PAPDtoHandle objDtoHandle = new PAPDtoHandle();

  //Code system keys for states, types and info flags
  private static final SusiResourceImpl States = new SusiResourceImpl("PAPStates");
  /**
   * Each key pairs the int stored in the State field (e.g. INACTIVE is 1) with the string used in
   * log messages.
   */
  public final static IntStringKey STATE_ACTIVE = new IntStringKey(0, "ACTIVE");
  public final static IntStringKey STATE_INACTIVE = new IntStringKey(1, "INACTIVE");
  public final static IntStringKey STATE_INVALIDATED = new IntStringKey(2, "INVALIDATED");

  /**
   * A CodeSystemException while registering children is rethrown unchecked, so class
   * initialisation fails with ExceptionInInitializerError instead of leaving the resource partly
   * filled.
   */
  static
  {
    try
    {
      States.addChild(STATE_ACTIVE);
      States.addChild(STATE_INACTIVE);
      States.addChild(STATE_INVALIDATED);
    }
    catch (CodeSystemException objEx)
    {
      throw new RuntimeException(objEx);
    }
  }
  
  /**
   * getType maps stored ints back to these keys, so the two must keep the same numbers.
   */
  private static final SusiResourceImpl Types = new SusiResourceImpl("PAPTypes");
  public final static IntStringKey TYPE_RQPOLICY = new IntStringKey(0, "RQPOLICY");
  public final static IntStringKey TYPE_RSPPOLICY = new IntStringKey(1, "RSPPOLICY");
  public final static IntStringKey TYPE_PDF = new IntStringKey(2, "PDF");
  public final static IntStringKey TYPE_POLICY = new IntStringKey(3, "POLICY");
  public final static IntStringKey TYPE_POLICYSET = new IntStringKey(4, "POLICYSET");

  static
  {
    try
    {
      Types.addChild(TYPE_RQPOLICY);
      Types.addChild(TYPE_RSPPOLICY);
      Types.addChild(TYPE_PDF);
      Types.addChild(TYPE_POLICY);
      Types.addChild(TYPE_POLICYSET);
    }
    catch (CodeSystemException objEx)
    {
      throw new RuntimeException(objEx);
    }
  }

  /**
   * Only intValue of these flags is used here, written through setInfoFlag in the insert and
   * replace paths.
   */
  private static final SusiResourceImpl InfoFlag = new SusiResourceImpl("PAPInfoFlag");
  public final static IntStringKey Flag_NOTUSED = new IntStringKey(0, "NOTUSED");
  public final static IntStringKey Flag_OPTOUT = new IntStringKey(1, "OPTOUT");

  static
  {
    try
      {
        InfoFlag.addChild(Flag_NOTUSED);
        InfoFlag.addChild(Flag_OPTOUT);
      }
      catch (CodeSystemException objEx)
      {
        throw new RuntimeException(objEx);
      }
  }

  /**
   * Turns a stored type int back into its key, e.g. 2 gives TYPE_PDF and 4 gives TYPE_POLICYSET.
   * Any other value, such as 5 or -1, throws PAPTypeMappingException. replaceConsent relies on
   * this before touching the database.
   */
  private IntStringKey getType(int intType) throws SException
  {
    switch (intType)
    {
      case 0:
        return TYPE_RQPOLICY;
      case 1:
        return TYPE_RSPPOLICY;
      case 2:
        return TYPE_PDF;
      case 3:
        return TYPE_POLICY;
      case 4:
        return TYPE_POLICYSET;
      default:
        throw new SException(SExceptionInfoPAPDto.PAPTypeMappingException, "Exception while try to map PAP type '" + intType + "'.", "PAPDBAccess.getType");
    }
  }
  
  //constructor
  public PAPDBAccess(DtoConnect objDtoConnect, IDGenerator objIDGenerator) throws SException
  {
    // The connection and ID generator are kept by DBAccess and read here as objDtoConnect and
    // objIDGenerator.
    super(objDtoConnect, objIDGenerator);
  }

  /**Query consent for given patient ID**/
  public ArrayList<PAPDto> queryConsentForPatient(String strPatientID) throws SException
  {
    ArrayList<PAPDto> objPAPDtoList;
    // True only when this call opened the connection, so the finally block closes only what this
    // call opened.
    boolean bolCloseDbConnection = false;

    // Started before the try so that the stopActPart in finally pairs with it on every exit,
    // including thrown exceptions.
    objDtoConnect.stl().startPart(this.getClass(), "queryConsentForPatient");

    try
    {
      if (objDtoConnect.stl().shouldLog().info())
      {
        objDtoConnect.stl().info("Query consent for patient=" + strPatientID);
      }
      // Runs after the info log, so a null ID is logged as "null" before the exception.
      if (SUtil.nullOrEmpty(strPatientID))
      {
        throw new SException(SExceptionInfoPAPDto.PatientIdentifierIsNull, "PAPDBAccess.queryConsentForPatient");
      }
      
      if(!objDtoConnect.connectionOpen())
      {
        bolCloseDbConnection = true;
        objDtoConnect.open();
      }
      Filter objFilter = new Filter(objDtoConnect.dsService(), objDtoConnect.stl());
      // Names the SQL statement the fetcher runs; the filter values added below are applied to it.
      objFilter.sqlIdent(DTOSQLQueryIdent.SQL_PAP_GET_CONSENT_WITH_ID);

      FilterElement objFilterElement = objFilter.createFetchResultAndRelation(this.objDtoHandle);
      //field 1 = ID
      objFilterElement.createANDFilterGroup(new FilterValue(PAPDto.ID, "=", strPatientID));
  
      try
      {
        // all() returns every matching row, so an unknown patient gives an empty list, not an
        // error. Any exception, SException included, is rewrapped as QueryConsentForPatientError,
        // carrying the original message and cause.
        objPAPDtoList = new DtoSqlFetcher(objDtoConnect, objFilter).all();
        objDtoConnect.stl().debug("PAPDBAccess.queryConsentForPatient: Received '"+objPAPDtoList.size()+"' consent entries for patient '"+strPatientID+"'.");
      }
      catch (Exception objEx)
      {
        throw new SException(SExceptionInfoPAPDto.QueryConsentForPatientError, objEx.getMessage(),"PAPDBAccess.queryConsentForPatient" , objEx);
      }
      
      return objPAPDtoList;
    }
    finally 
    {
      objDtoConnect.stl().stopActPart();
      if(bolCloseDbConnection)
      {
          objDtoConnect.close();
      }
    }
  }
  
  /**Query specific signed document for given patient ID**/
  public PAPDto querySignedDocForPatient(String strPatientID, String strPkSignedDoc) throws SException
  {
    ArrayList<PAPDto> objPAPDtoList;
    boolean bolCloseDbConnection = false;

    objDtoConnect.stl().startPart(this.getClass(), "querySignedDocForPatient");

    try
    {
      if (objDtoConnect.stl().shouldLog().info())
      {
        objDtoConnect.stl().info("Query signed doc for patient=" + strPatientID);
      }
      if (SUtil.nullOrEmpty(strPatientID))
      {
        throw new SException(SExceptionInfoPAPDto.PatientIdentifierIsNull, "PAPDBAccess.querySignedDocForPatient");
      }
      // Both identifiers must be non-empty before a connection is opened.
      if (SUtil.nullOrEmpty(strPkSignedDoc))
      {
        throw new SException(SExceptionInfoPAPDto.IdentifierIsNull, "Pk of Signed Document is null.", "PAPDBAccess.querySignedDocForPatient");
      }
      if(!objDtoConnect.connectionOpen())
      {
        bolCloseDbConnection = true;
        objDtoConnect.open();
      }
      Filter objFilter = new Filter(objDtoConnect.dsService(), objDtoConnect.stl());
      objFilter.sqlIdent(DTOSQLQueryIdent.SQL_PAP_GET_CONSENT_WITH_PK_AND_ID);

      FilterElement objFilterElement = objFilter.createFetchResultAndRelation(this.objDtoHandle);
      //field 1 = ID, field 0 = PK
      objFilterElement.createANDFilterGroup(new FilterValue(PAPDto.ID, "=", strPatientID));
      // A separate AND group, so the row must match both the patient ID and the PK.
      objFilterElement.createANDFilterGroup(new FilterValue(PAPDto.Pk, "=", strPkSignedDoc));

      try
      {
        objPAPDtoList = new DtoSqlFetcher(objDtoConnect, objFilter).all();
        objDtoConnect.stl().debug("PAPDBAccess.querySignedDocForPatient: Received '"+objPAPDtoList.size()+"' signed doc entries for patient '"+strPatientID+"'.");
        // Exactly one row is required: zero rows throws NoConsentEntryFound, and more than one
        // throws TooMuchConsentEntriesFound.
        if (objPAPDtoList == null || objPAPDtoList.isEmpty())
        {
          throw new SException(SExceptionInfoPAPDto.NoConsentEntryFound, "No result for PK='"+strPkSignedDoc+"' and PatientID='"+strPatientID+"'.", "PAPDBAccess.querySignedDocForPatient");
        }
        if (objPAPDtoList.size() > 1)
        {
          throw new SException(SExceptionInfoPAPDto.TooMuchConsentEntriesFound, objPAPDtoList.size() + " results for PK='"+strPkSignedDoc+"' and PatientID='"+strPatientID+"'.", "PAPDBAccess.querySignedDocForPatient");
        }
      }
      catch (Exception objEx)
      {
        // This catch also receives the two SExceptions thrown just above. Callers therefore see
        // QuerySignedDocForPatientError, with the inner text (e.g. "No result for PK=...") as its
        // message.
        throw new SException(SExceptionInfoPAPDto.QuerySignedDocForPatientError, objEx.getMessage(),"PAPDBAccess.querySignedDocForPatient" , objEx);
      }
      // The checks above leave exactly one element here.
      return objPAPDtoList.get(0);
    }
    finally 
    {
      objDtoConnect.stl().stopActPart();
      if(bolCloseDbConnection)
      {
          objDtoConnect.close();
      }
    }
  }
  
  public List<PAPDto> queryPkForPatientWithState(String strPatientID, IntStringKey objState) throws SException
  {
    // A separate handle is given Pk and Type as temporary return fields. A non-SException failure
    // in this step becomes UnableToDefineReturnFieldsForPAPDtoHandle.
    PAPDtoHandle objDtoHandle_Pk = new PAPDtoHandle();
    try
    {
      objDtoHandle_Pk.addToTmpReturnFields(PAPDto.Pk);
      objDtoHandle_Pk.addToTmpReturnFields(PAPDto.Type);
    }
    catch (Exception objEx)
    {
      if(objEx instanceof SException)
      {
        throw (SException)objEx;
      }
      else
      {
        throw new SException( SExceptionInfoPAPDto.UnableToDefineReturnFieldsForPAPDtoHandle,"PAPDBAccess.queryPkForPatientWithState", objEx);
      }
    }
    // The query itself runs through queryConsentWithStateAndTypes with the two policy types, the
    // same call queryPoliciesForPatienttWithState makes.
    IntStringKey[] objTypeArray = new IntStringKey[] {TYPE_RQPOLICY, TYPE_RSPPOLICY};
    return queryConsentWithStateAndTypes(strPatientID, objState, objTypeArray);
  }
  
  /**Query request and response policies with given id and state**/
  public List<PAPDto> queryPoliciesForPatienttWithState(String strPatientID, IntStringKey objState) throws SException
  {
    // Restricts the result to RQPOLICY and RSPPOLICY, which the type filter turns into Type = 0 OR
    // Type = 1.
    IntStringKey[] objTypeArray = new IntStringKey[] {TYPE_RQPOLICY, TYPE_RSPPOLICY};
    return queryConsentWithStateAndTypes(strPatientID, objState, objTypeArray);
  }

  /**Query consent with given id, state and types**/
  public List<PAPDto> queryConsentWithStateAndTypes(String strID, IntStringKey objState, IntStringKey[] objTypeArray) throws SException
  {
    // The type list is joined with ";" for the log, e.g. {RQPOLICY, RSPPOLICY} gives
    // "RQPOLICY;RSPPOLICY;". A null array logs as empty.
    if (objDtoConnect.stl().shouldLog().info())
    {
      String strTypes = "";
      if (objTypeArray != null)
      {
        for (IntStringKey objType : objTypeArray)
        {
          strTypes = strTypes + objType.stringValue()+";";
        }
      }
      objDtoConnect.stl().info("PAPDBAccess.queryConsentWithStateAndTypes: Query consent (types '"+strTypes+"') for id '"+strID+"' and state '"+objState.stringValue()+"'.");
    }
    if(SUtil.nullOrEmpty(strID))
    {
      throw new SException(SExceptionInfoPAPDto.IdentifierIsNull, "PAPDBAccess.queryConsentWithStateAndTypes");
    }
    boolean bolCloseDbConnection = false;
    // Unlike queryConsentForPatient, the connection is opened before startPart, and both are
    // undone together in the finally below.
    if (!objDtoConnect.connectionOpen())
    {
      bolCloseDbConnection = true;
      objDtoConnect.open();
    }
    try
    {
      objDtoConnect.stl().startPart(this.getClass(), "queryConsentWithStateAndTypes");
      List<PAPDto> objPAPConsentList;
      Filter objFilter = new Filter(objDtoConnect.dsService(), objDtoConnect.stl());
      objFilter.sqlIdent(DTOSQLQueryIdent.SQL_PAP_GET_CONSENT_WITH_ID_STATE_AND_TYPE);

      FilterElement objFilterElem = objFilter.createFetchResultAndRelation(this.objDtoHandle);
      //field 1 = ID, field 8 = state, field 2 = type
      FilterGroup objFilterGroup = objFilterElem.createANDFilterGroup(new FilterValue(PAPDto.ID, "=", strID));

      // Added to the same group as the ID condition, giving ID = strID AND State = state int, e.g.
      // State = 0 for ACTIVE.
      objFilterGroup.setANDValue(new FilterValue(PAPDto.State, "=", objState.intValue()));
      // The types form a second AND group whose members are ORed. For {RQPOLICY, RSPPOLICY} the
      // filter reads (ID AND State) AND (Type = 0 OR Type = 1). A null or empty array adds no type
      // restriction at all.
      if (objTypeArray != null && objTypeArray.length > 0)
      {
        FilterGroup objTypeFilterGroup = objFilterElem.createANDFilterGroup(new FilterValue(PAPDto.Type, "=", objTypeArray[0].intValue()));
        for (int i = 1; i < objTypeArray.length; i++)
        {
          objTypeFilterGroup.setORValue(new FilterValue(PAPDto.Type, "=", objTypeArray[i].intValue()));
        }
      }

      try
      {
        objPAPConsentList = new DtoSqlFetcher(objDtoConnect, objFilter).all();
      }
      catch (Exception objEx)
      {
        // An SException from the fetcher passes through unchanged; only other exceptions are
        // wrapped as QueryConsentWithStateAndTypeError.
        if(objEx instanceof SException)
        {
          throw (SException)objEx;
        }
        throw new SException(SExceptionInfoPAPDto.QueryConsentWithStateAndTypeError, "PAPDBAccess.queryConsentWithStateAndTypes", objEx);
      }
      // The info log repeats the type join so that the result count can be read next to the types
      // queried.
      if (objDtoConnect.stl().shouldLog().info())
      {
        String strTypes = "";
        if (objTypeArray != null)
        {
          for (IntStringKey objType : objTypeArray)
          {
            strTypes = strTypes + objType.stringValue()+";";
          }
        }
        objDtoConnect.stl().info("PAPDBAccess.queryConsentWithStateAndTypes: Found '"+objPAPConsentList.size()+"' consent entries (type='"+strTypes+"') for id '"+strID+"' and state "+objState.stringValue());
      }
      return objPAPConsentList;
    }
    finally 
  {
      objDtoConnect.stl().stopActPart();
      if (bolCloseDbConnection)
      {
        objDtoConnect.close();
      }
    }
  }

  public List<PAPDto> querySignedDocumentIDsForPatient(String strID, IntStringKey objState) throws SException
  {
    // Logged without a level check and before the ID is validated, so objState is read even when
    // strID is empty.
    objDtoConnect.stl().info("PAPDBAccess.querySignedDocumentIDsForPatient: Query signed documents for id '"+strID+"' and state '"+objState.stringValue()+"'.");
    if(SUtil.nullOrEmpty(strID))
    {
      throw new SException(SExceptionInfoPAPDto.IdentifierIsNull, "PAPDBAccess.querySignedDocumentIDsForPatient");
    }
    
    // This handle, not the shared objDtoHandle, is passed to the filter below, so the fetch is set
    // up with Pk and CreationTime as its return fields.
    PAPDtoHandle objDtoHandle_Pk = new PAPDtoHandle();
    try
    {
      objDtoHandle_Pk.addToTmpReturnFields(PAPDto.Pk);
      objDtoHandle_Pk.addToTmpReturnFields(PAPDto.CreationTime);
    }
    catch (Exception objEx)
    {
      if(objEx instanceof SException)
      {
        throw (SException)objEx;
      }
      else
      {
        throw new SException( SExceptionInfoPAPDto.UnableToDefineReturnFieldsForPAPDtoHandle,"PAPDBAccess.querySignedDocumentIDsForPatient", objEx);
      }
    }
    
    boolean bolCloseDbConnection = false;
    if (!objDtoConnect.connectionOpen())
    {
      bolCloseDbConnection = true;
      objDtoConnect.open();
    }
    try
    {
      objDtoConnect.stl().startPart(this.getClass(), "querySignedDocumentIDsForPatient");
      List<PAPDto> objPAPConsentList;
      Filter objFilter = new Filter(objDtoConnect.dsService(), objDtoConnect.stl());
      // Reuses the statement from queryConsentWithStateAndTypes, with the type group fixed to PDF
      // alone (Type = 2).
      objFilter.sqlIdent(DTOSQLQueryIdent.SQL_PAP_GET_CONSENT_WITH_ID_STATE_AND_TYPE);
      FilterElement objFilterElem = objFilter.createFetchResultAndRelation(objDtoHandle_Pk);
      FilterGroup objFilterGroup = objFilterElem.createANDFilterGroup(new FilterValue(PAPDto.ID, "=", strID));
      objFilterGroup.setANDValue(new FilterValue(PAPDto.State, "=", objState.intValue()));
      objFilterElem.createANDFilterGroup(new FilterValue(PAPDto.Type, "=", TYPE_PDF.intValue()));
 
      try
      {
        objPAPConsentList = new DtoSqlFetcher(objDtoConnect, objFilter).all();
      }
      catch (Exception objEx)
      {
        // An SException passes through; anything else becomes
        // QuerySignedDocumentIDsForPatientError with the cause attached.
        if (objEx instanceof SException)
        {
          throw (SException) objEx;
        }
        throw new SException(SExceptionInfoPAPDto.QuerySignedDocumentIDsForPatientError, "PAPDBAccess.querySignedDocumentIDsForPatient", objEx);
      }

      objDtoConnect.stl().info("PAPDBAccess.querySignedDocumentIDsForPatient: Found '" + objPAPConsentList.size() + "' signed document entries for id '" + strID + "' and state "
          + objState.stringValue());
      return objPAPConsentList;
    }
    finally
    {
      objDtoConnect.stl().stopActPart();
      if (bolCloseDbConnection)
      {
        objDtoConnect.close();
      }
    }
  }
  
  public PAPDto insertConsent(String strPk, String strID, IntStringKey objType, IntStringKey objInfoFlag, byte[] objConsentData, byte[] objSignedInfo, IntStringKey objState) throws SException
  {
    PAPDto objConsent = new PAPDto();

    try
    {
      // A caller-supplied non-empty PK is kept. A null or "" PK gets a generated one, and a
      // generator failure is reported as IDGenerationFailed.
      if(strPk != null && !strPk.equals(""))
      {
        objConsent.setPk(strPk);
      }
      else
      {
        objConsent.setPk(objIDGenerator.generate());
      }
    }
    catch (IDGeneratorException objEx)
    {
      throw new SException(SExceptionInfoPAPDto.IDGenerationFailed, "PAPDBAccess.insertConsent", objEx);
    }

    objConsent.setID(strID);
    objConsent.setType(objType.intValue());
    objConsent.setInfoFlag(objInfoFlag.intValue());
    // The creation time is set to the current time here and is never taken from the caller.
    objConsent.setCreationTime(new Date());
    objConsent.setData(objConsentData);
    objConsent.setSignedInfo(objSignedInfo);
    objConsent.setState(objState.intValue());
    
    if (objDtoConnect.stl().shouldLog().info())
    {
      objDtoConnect.stl().info("Insert new "+objState.stringValue()+" consent with id '"+objConsent.getID()+"', PK='"+objConsent.getPk());
    }

    // insert returns the affected row count, and any count other than 1 is treated as a failed
    // insert. Unlike replaceConsent, existing active rows of the same ID and type are left
    // untouched.
    if (insert(objConsent) != 1)
    {
      throw new SException(SExceptionInfoPAPDto.InsertConsentError, "Exception while inserting new consent to DB", "PAPDBAccess.insertConsent");
    }
    return objConsent;
  }
  
  public PAPDto replaceConsent(String strID, IntStringKey objType, IntStringKey objInfoFlag, byte[] objConsentData, byte[] objSignedInfo) throws SException
  {
    // Passes a null PK, so the three-argument-longer overload generates one.
    return replaceConsent(null, strID, objType, objInfoFlag, objConsentData, objSignedInfo);
  }
  
  public PAPDto replaceConsent(String strPk, String strID, IntStringKey objType, IntStringKey objInfoFlag, byte[] objConsentData, byte[] objSignedInfo) throws SException
  {
    // Defaults the new row's state to ACTIVE.
    return replaceConsent(strPk, strID, objType, objInfoFlag, objConsentData, objSignedInfo, PAPDBAccess.STATE_ACTIVE);
  }
  
  public PAPDto replaceConsent(String strPk, String strID, IntStringKey objType, IntStringKey objInfoFlag, byte[] objConsentData, byte[] objSignedInfo, IntStringKey objState) throws SException
  {
    PAPDto objPAPDto = new PAPDto();
    try
    {
      // The PK is chosen as in insertConsent: caller value if non-empty, otherwise generated.
      if(strPk != null && !strPk.equals(""))
      {
        objPAPDto.setPk(strPk);
      }
      else
      {
        objPAPDto.setPk(objIDGenerator.generate());
      }
    }
    catch (IDGeneratorException objEx)
    {
      throw new SException(SExceptionInfoPAPDto.IDGenerationFailed, "PAPDBAccess.replaceConsent", objEx);
    }

    objPAPDto.setID(strID);
    objPAPDto.setType(objType.intValue());
    objPAPDto.setInfoFlag(objInfoFlag.intValue());
    objPAPDto.setCreationTime(new Date());
    objPAPDto.setData(objConsentData);
    objPAPDto.setSignedInfo(objSignedInfo);
    objPAPDto.setState(objState.intValue());
    // The remaining work (deactivating old rows and inserting) is done by replaceConsent(PAPDto).
    return replaceConsent(objPAPDto);
  }
  
   /**Update active consent with given id and type and insert consent as new active consent**/
  public PAPDto replaceConsent(PAPDto objConsent) throws SException
  {
      // The DTO and its ID are checked before getType, and getType rejects an unknown type before
      // any query or write runs.
      if (objConsent == null)
      {
        throw new SException(SExceptionInfoDTO.DTO_IS_NULL, "PAPDBAccess.replaceConsent");
      }
      if (SUtil.nullOrEmpty(objConsent.getID()))
      {
        throw new SException(SExceptionInfoPAPDto.IdentifierIsNull, "PAPDBAccess.replaceConsent");
      }
      IntStringKey objType = getType(objConsent.getType());

      //Query all valid(= active) consents with id and given type. Only one consent should be in database
      List<PAPDto> objConsentList = queryConsentWithStateAndTypes(objConsent.getID(), PAPDBAccess.STATE_ACTIVE, new IntStringKey[]
      {
        objType
      });

      // Allowed counts are 1 for any type, or 2 when the new consent is PDF. For example, two
      // active PDF rows both become inactive, while two active RQPOLICY rows throw
      // InsertConsentError before any row is changed.
      if (objConsentList != null && !objConsentList.isEmpty())
      {
        //check if only one consent is found or, when the type is PDF, two consents..
        if (objConsentList.size() != 1 && !(objConsentList.size() == 2 && objConsent.getType().intValue() == TYPE_PDF.intValue().intValue()))
        {
          throw new SException(SExceptionInfoPAPDto.InsertConsentError, "Exception while try to inactivate old consent. More than one consent entries (" + objConsentList.size() + ") are found for id '" + objConsent.getID() + "' and type '" + objType.stringValue()+"'.", "PAPDBAccess.updateConsent");
        }
        // Each previously active row is rewritten by PK with state INACTIVE (1), so it no longer
        // matches the ACTIVE query.
        for (PAPDto objOldConsent : objConsentList)
        {
          if (objDtoConnect.stl().shouldLog().info())
          {
            objDtoConnect.stl().info("Set consent with id '" + objConsent.getID() + "' inactive, PK='" + objOldConsent.getPk());
          }
          objOldConsent.setState(PAPDBAccess.STATE_INACTIVE.intValue());
          update(objOldConsent);
        }
      }
      else
      {
        objDtoConnect.stl().trace("No consent found for id '"+objConsent.getID()+"' and type '"+objType.stringValue()+"'.");
      }

      if (objDtoConnect.stl().shouldLog().info())
      {
        objDtoConnect.stl().info("Insert new consent (state=" + objConsent.getState().toString() + ") with id '" + objConsent.getID() + "', PK='" + objConsent.getPk());
      }

      // The new row is inserted only after all old rows were updated. A count other than 1 is
      // reported as InsertConsentError, and the old rows stay inactive.
      if (insert(objConsent) != 1)
      {
        throw new SException(SExceptionInfoPAPDto.InsertConsentError, "Exception while inserting new consent to DB", "PAPDBAccess.replaceConsent");
      }

      return objConsent;
  }

  /**Insert consent into DB**/
  public int insert(PAPDto objConsent) throws SException
  {
    if (objDtoConnect.stl().shouldLog().trace())
    {
      objDtoConnect.stl().trace("insert PAPDto:\n"+objConsent);
    }
    // Validation runs before startPart, so a null DTO or PK fails without opening a log part.
    validateConsent(objConsent);

    try
    {
      objDtoConnect.stl().startPart(this.getClass(), "PAPDBAccess.insert");
      // The shared handle decides how the DTO maps to the insert, and the returned row count is
      // passed straight to the caller.
      int intInsertedRows = objDtoConnect.insert(objConsent, this.objDtoHandle);
      objDtoConnect.stl().stopActPart();
      return intInsertedRows;
    }
    catch (SException objEx)
    {
      throw objEx;
    }
    catch (Exception objEx)
    {
      throw new SException(SExceptionInfoPAPDto.InsertConsentError, "PAPDBAccess.insert", objEx);
    }
  }

  /**Delete consent from DB**/
  public int delete(PAPDto objConsent) throws SException
  {
    if (objDtoConnect.stl().shouldLog().trace())
    {
      objDtoConnect.stl().trace("delete PAPDto:\n"+objConsent);
    }
    validateConsent(objConsent);
    try
    {
      objDtoConnect.stl().startPart(this.getClass(), "PAPDBAccess.delete");
      // Deletes by primary key, so only a non-null Pk is needed from the DTO. The caller receives
      // the row count, which is 0 when no row has that PK.
      int intDeletedRows = objDtoConnect.deleteWithPk(objConsent, this.objDtoHandle);
      objDtoConnect.stl().stopActPart();
      return intDeletedRows;
    }
    catch (SException objEx)
    {
      throw objEx;
    }
    catch (Exception objEx)
    {
      // Non-SException failures become DeleteConsentError with the cause attached.
      throw new SException(SExceptionInfoPAPDto.DeleteConsentError, "PAPDBAccess.delete", objEx);
    }
  }

  /**Update consent in DB**/
  public int update(PAPDto objConsent) throws SException
  {
    if (objDtoConnect.stl().shouldLog().trace())
    {
      objDtoConnect.stl().trace("update PAPDto:\n"+objConsent);
    }
    validateConsent(objConsent);
    try
    {
      objDtoConnect.stl().startPart(this.getClass(), "PAPDBAccess.update");
      // Updates by primary key with the DTO's current values; replaceConsent uses this to write
      // the INACTIVE state.
      int intUpdatedRows = objDtoConnect.updateWithPk(objConsent, this.objDtoHandle);
      objDtoConnect.stl().stopActPart();
      return intUpdatedRows;
    }
    catch (SException objEx)
    {
      throw objEx;
    }
    catch (Exception objEx)
    {
      // Non-SException failures become UpdateConsentError with the cause attached.
      throw new SException(SExceptionInfoPAPDto.UpdateConsentError, "PAPDBAccess.update", objEx);
    }
  }

  /**Test consent before insert/update/delete operation**/
  private void validateConsent(PAPDto objConsent) throws SException
  {
    // Only a null DTO and a null PK are rejected. An empty-string PK passes, and no other field is
    // checked here.
    if (objConsent == null)
    {
      throw new SException(SExceptionInfoPAPDto.DTO_IS_NULL, "PAPDBAccess.validateConsent");
    }
    if (objConsent.getPk() == null)
    {
      throw new SException(SExceptionInfoPAPDto.PrimaryKeyIsNull, "PAPDBAccess.validateConsent");
    }
  }
}
