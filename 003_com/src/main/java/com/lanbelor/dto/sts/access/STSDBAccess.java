package com.lanbelor.dto.sts.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IntStringKey;
import com.lanbelor.dto.sts.AssertionDto;
import com.lanbelor.dto.sts.AssertionDtoHandle;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.DTOSQLQueryIdent;
import com.lanbelor.exception.info.SExceptionInfoDtoSTS;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.melvitro.dto.db.DtoConnect;
import com.melvitro.dto.db.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;

import java.util.List;

/**
 * Class used to access the database from SUSI-STS project.<br>
 */
public class STSDBAccess {

    /**
     * Known assertion states<br>
     */
    static private final SusiResource ASSERTION_STATES = new SusiResourceImpl("AssertionStates");

    /**
     *  OLD -> DEPRECATED
     */
    @Deprecated
    public static final IntStringKey STATE_ISSUED = new IntStringKey(0, "ISSUED");

    /**
     *  OLD -> DEPRECATED
     */
    @Deprecated
    public static final IntStringKey STATE_RENEWED = new IntStringKey(1, "RENEWED");

    /**
     * Only non-deprecated state; isAssertionCanceled compares stored states against its int value,
     * 2.
     */
    public static final IntStringKey STATE_CANCELED = new IntStringKey(2, "CANCELED");

    /**
     * static init block
     */
    static{
        // Registers the states so state4 can resolve them. A failure here makes class
        // initialization fail, so the class cannot be used at all.
        try {
            /**
             * OLD -> DEPRECATED
             */
            ((SusiResourceImpl) ASSERTION_STATES).addChild(STATE_ISSUED);
            /**
             * OLD -> DEPRECATED
             */
            ((SusiResourceImpl) ASSERTION_STATES).addChild(STATE_RENEWED);
            ((SusiResourceImpl) ASSERTION_STATES).addChild(STATE_CANCELED);
        } catch (CodeSystemException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * May be open or closed on entry. Each public method opens it only if needed and closes only
     * what it opened.
     */
    private DtoConnect c;

    /**
     * Column mapping for AssertionDto, shared by insert and fetch.
     */
    private final AssertionDtoHandle handle = new AssertionDtoHandle();

    public STSDBAccess(DtoConnect c) {
        this.c = c;
    }

    /**
     * Cancels the assertion by adding a new assertion database row <br> with the assertion ID of the given dto and the <i>STATE_CANCELED</i> state value<br>
     * @param dto the assertion DTO<br>
     * @throws SException if dto or its primary key is null, or there was error inserting assertion cancellation DTO
     */
    public void cancelAssertion(AssertionDto dto) throws SException{
        // Validates before setState, so a null dto fails with DTO_IS_NULL rather than a
        // NullPointerException.
        checkDtoAndPk(dto,"cancelAssertion");
        // The caller's dto is changed in place. Cancellation is stored as a new inserted row, not
        // as an update of an existing one.
        dto.setState(STATE_CANCELED.intValue());
        if(c.stl().shouldLog().trace())c.stl().trace("start to cancelAssertion with ID :"+dto.getPk());
        // True only if this call opened the connection. The finally block then closes it; a
        // connection the caller opened is left open.
        boolean needToHandleConnection = needHandleOpen();
        try{
            int modified = insert(dto);
            // Zero rows, or more than one, counts as failure just as an exception would.
            if (modified != 1) {
                throw new SException(SExceptionInfoDtoSTS.NotExactOneRowModifiedByInsert,"cancelAssertion insert did return :"+modified+", modified rows - must be 1","STSDatabaseAccess");
            }
        }finally{
            if(needToHandleConnection)
                c.close();
            if(c.stl().shouldLog().trace())c.stl().trace("assertion with ID :"+dto.getPk()+" canceled");
        }

    }

    /**
     * Checks if the assertion with ID {@param assertionID} is cancelled<br>
     * @param assertionID the assertion ID<br>
     * @throws SException if assertion ID is null or empty string, or there was error searching assertion by ID
     * @return true if found assertion with ID and state is STATE_CANCELED, otherwise false
     */
    public boolean isAssertionCanceled(String assertionID) throws SException{
        // Whitespace-only IDs such as "  " are rejected too, because of the trim.
        if(assertionID == null || assertionID.trim().length() == 0)
            throw new SException(SExceptionInfoDtoSTS.PassedAssertionIDIsNull, "unable to check if assertion is canceled","STSDatabaseAccess");

        if(c.stl().shouldLog().trace())c.stl().trace("start to check if assertion with ID :"+assertionID+", is canceled");
        boolean needToHandleConnection = needHandleOpen();
        try{
            // Returns null for no match and throws if several rows share the ID.
            AssertionDto aDto = fetchAssertionWithID(assertionID);
            if(aDto == null){
                // Lets say that if we do not find assertion than it is not canceled... TBD if this is OK
                if(c.stl().shouldLog().debug())c.stl().debug("assertion with ID :"+assertionID+", NOT found in database - is NOT CANCELED");
                // An unknown ID is reported as not canceled rather than as an error.
                return false;
            }else{
                boolean isCanceled = STATE_CANCELED.intValue().intValue() == aDto.getState().intValue();
                // state4 runs only when debug is on. With debug on, a stored state that is not
                // registered raises SException instead of returning a result.
                if (c.stl().shouldLog().debug()) c.stl().debug("found assertion with ID :"+assertionID+", and state :" + state4(aDto.getState().intValue()) + ", IS CANCELED :" + isCanceled);
                return isCanceled;
            }
        }finally{
            if(needToHandleConnection)
                c.close();
            if(c.stl().shouldLog().trace())c.stl().trace("finished check if assertion with ID :"+assertionID+", is canceled");
        }
    }

    /**
     * Access database connection - used for access database methods which are not implemented in STSDatabaseAccess
     * @return DtoConnect database connection object
     */
    public DtoConnect getConnection() {
        return c;
    }

    /**
     * returns the SUSI Resource Object for the given state
     * @param state the assertion DTO state value<br>
     * @return IntStringKey assertion DTO state int value
     * @throws SException if unknown assertion DTO state
     */
    static public IntStringKey state4(int state) throws SException{
        // Delegates using the decimal text, e.g. 2 becomes "2".
        return state4(state + "");
    }

    /**
     * returns the SUSI Resource Object for the given state
     * @param state the assertion DTO state value<br>
     * @return IntStringKey assertion DTO state int value
     * @throws SException if state param is null or empty string or if unknown assertion DTO state
     */
    static public IntStringKey state4(String state) throws SException{
        try{
            // Any lookup failure, including an unknown value, becomes UnknownAssertionStateValue
            // carrying the raw text.
            return  ASSERTION_STATES.getCINotNull(state);
        } catch (CodeSystemException e) {
            throw new SException(SExceptionInfoDtoSTS.UnknownAssertionStateValue,state,"STSDatabaseAccess",e);
        }
    }

    /**
     * Fetches and returns the AssertionDto with the given assertionID value <br>
     * IF it has an AssertionDto with the given ID it is returned, o/w null is returned
     * @param assertionID the assertion ID<br>
     * @return AssertionDto or null if not assertion was found with the given assertionID<br>
     * @throws SException if an error occurred during the search or more than one assertion was found with the ID<br>
     */
    private AssertionDto fetchAssertionWithID(String assertionID) throws SException{

        Filter f = new Filter(c.dsService(),c.stl());
        f.sqlIdent(DTOSQLQueryIdent.SQL_STS_GET_ASSERTION_INFO_WITH_ID);
        // Binds the ID with "=" as filter value 0 of the query.
        FilterElement fe = f.createFetchResultAndRelation(handle);
        fe.createANDFilterGroup(new FilterValue(AssertionDto.Pk,"=",assertionID));
        List<AssertionDto> result = null;
        try{
            // Every failure, including an SException, is wrapped as ErrorSearchingAssertionWithID.
            // The context names isAssertionCanceled, its only caller.
            result = new DtoSqlFetcher(c, f).all();
        }catch (Exception e){
            throw new SException(SExceptionInfoDtoSTS.ErrorSearchingAssertionWithID,e.getMessage(),"STSDatabaseAccess.isAssertionCanceled",e);
        }

        // Only exactly one row yields a DTO.
        if (result.size() == 0) {
            if(c.stl().shouldLog().trace())c.stl().trace("assertion with ID :"+assertionID+", NOT found in database - return null");
            return null;
        }else if (result.size() > 1) {
            throw new SException(SExceptionInfoDtoSTS.MultipleAssertionInfosFoundWithSameID,"assertionID :"+assertionID,"STSDatabaseAccess.isAssertionCanceled");
        }
        return result.get(0);
    }

    /**
     * Checks if connection is open<br>
     * IF it is open returns false, o/w open database connection and return true<br>
     * @return boolean false - connection was open, true - we opened the connection
     * @throws SException if error during database connection operation<br>
     */
    private boolean needHandleOpen() throws SException{
        // A true result obliges the caller to close the connection afterwards.
        boolean needToHandleConnection = ! c.connectionOpen();
        if(needToHandleConnection)
            c.open();
        return needToHandleConnection;
    }
    /**
     * Checks the values and inserts new database row with the current assertion values<br>
     * @param dto the AssertionDto<br>
     * @return int number of modified rows / int rows updated as returned by insert method
     * @throws SException if error during process - SExceptionInfoDtoSTS._ErrorInsertingAssertionDto_<br>
     */
    private int insert(AssertionDto dto) throws SException{
        if(c.stl().shouldLog().trace())c.stl().trace("insert STSDTO :\n"+dto);
        // Runs all null checks before touching the database, so an incomplete row is never sent.
        checkAllValues(dto,"insertAssertion");
        try{
            return c.insert(dto,handle);
        }catch (SException e){
            throw e;
        }catch (Exception e){
            throw new SException(SExceptionInfoDtoSTS.ErrorInsertingAssertionDto,e.getMessage(),"STSDatabaseAccess.insert",e);
        }
    }

    /**
     * checks that the dto is not null and its primary key is not null<br>
     * @param dto the AssertionDto that will be inserted into database<br>
     * @throws SException if the dto or its primary key is null - different error messages are given for each case<br>
     */
    private void checkDtoAndPk(AssertionDto dto,String method) throws SException {
        if (dto == null)
            throw new SException(SExceptionInfoDtoSTS.DTO_IS_NULL, "STSDatabaseAccess");

        // Value 0 is the Pk field, the first field defined for AssertionDto.
        if (dto.getValue(AssertionDto.Pk) == null)
            throw new SException(SExceptionInfoDtoSTS.PrimaryKeyIsNull, "for " + dto.getClass().getName() + " in STSDatabaseAccess");
    }

    /**
     * checks if dto we want to insert is not null and so no null values exist<br>
     * @param dto the AssertionDto that will be inserted into database<br>
     * @throws SException if at least one value is null - different error messages are given for each case<br>
     */
    private void checkAllValues(AssertionDto dto,String method) throws SException{
        if(dto == null )
            throw new SException(SExceptionInfoDtoSTS.DTO_IS_NULL,"STSDatabaseAccess");

        if(dto.getValue(AssertionDto.Pk) == null)
            throw new SException(SExceptionInfoDtoSTS.PrimaryKeyIsNull,"for "+dto.getClass().getName()+" in STSDatabaseAccess");

        if(dto.getCreationDate() == null)
            throw new SException(SExceptionInfoDtoSTS.AssertionDTOCreationDateIsNUll,"unable to handle "+method,"STSDatabaseAccess");

        if(dto.getValidFrom() == null)
            throw new SException(SExceptionInfoDtoSTS.AssertionDTOFromDateIsNUll,"unable to handle "+method,"STSDatabaseAccess");

        if(dto.getValidTo() == null)
            throw new SException(SExceptionInfoDtoSTS.AssertionDTOToDateIsNUll,"unable to handle "+method,"STSDatabaseAccess");

        if(dto.getState() == null)
            throw new SException(SExceptionInfoDtoSTS.AssertionDTOStateIsNUll,"unable to handle "+method,"STSDatabaseAccess");
    }

}
