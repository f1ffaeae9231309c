/*
 * Error infos raised around the STS assertion records; because the interface extends
 * SExceptionInfoDTO, its two DTO-wide infos can be reached through it as well.
 */
package com.lanbelor.exception.info;

/**
 * Error infos of the STS assertion registry.
 */
public interface SExceptionInfoDtoSTS extends SExceptionInfoDTO
{
  /**
   * Each constant is a separate SExceptionInfo instance, and SExceptionInfo does not override
   * equals, so infos are told apart by identity, not by text.
   */
  SExceptionInfo NotExactOneRowModifiedByInsert = new SExceptionInfo("Not exactly one row modified by the insert");
  SExceptionInfo PassedAssertionIDIsNull = new SExceptionInfo("The passed assertion ID is null or empty");
  SExceptionInfo UnknownAssertionStateValue = new SExceptionInfo("Unknown assertion state value");
  SExceptionInfo ErrorSearchingAssertionWithID = new SExceptionInfo("Error searching the assertion with the ID");
  SExceptionInfo MultipleAssertionInfosFoundWithSameID = new SExceptionInfo("Multiple assertion infos found with the same ID");
  SExceptionInfo ErrorInsertingAssertionDto = new SExceptionInfo("Error inserting the assertion DTO");
  /**
   * One info for each field of the assertion DTO that is found null: creation date, valid-from,
   * valid-to and state.
   */
  SExceptionInfo AssertionDTOCreationDateIsNUll = new SExceptionInfo("The creation date of the assertion DTO is null");
  SExceptionInfo AssertionDTOFromDateIsNUll = new SExceptionInfo("The valid-from date of the assertion DTO is null");
  SExceptionInfo AssertionDTOToDateIsNUll = new SExceptionInfo("The valid-to date of the assertion DTO is null");
  SExceptionInfo AssertionDTOStateIsNUll = new SExceptionInfo("The state of the assertion DTO is null");
}
