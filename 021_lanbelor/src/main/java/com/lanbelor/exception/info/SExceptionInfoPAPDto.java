/*
 * Error infos raised by the PAP consent store, grouped into input checks, query failures,
 * result-count checks and write failures. The interface extends SExceptionInfoDTO, so DTO_IS_NULL
 * and PrimaryKeyIsNull come along with it.
 */
package com.lanbelor.exception.info;

/**
 * Error infos of the PAP store.
 */
public interface SExceptionInfoPAPDto extends SExceptionInfoDTO
{
  SExceptionInfo PAPTypeMappingException = new SExceptionInfo("Unknown PAP type");
  /**
   * The text covers both a null and an empty identifier, so one info serves both checks.
   */
  SExceptionInfo PatientIdentifierIsNull = new SExceptionInfo("The patient identifier is null or empty");
  SExceptionInfo IdentifierIsNull = new SExceptionInfo("The identifier is null or empty");
  SExceptionInfo QueryConsentForPatientError = new SExceptionInfo("Error querying the consent of the patient");
  SExceptionInfo QuerySignedDocForPatientError = new SExceptionInfo("Error querying the signed document of the patient");
  SExceptionInfo QueryConsentWithStateAndTypeError = new SExceptionInfo("Error querying consent by state and type");
  SExceptionInfo QuerySignedDocumentIDsForPatientError = new SExceptionInfo("Error querying the signed document IDs of the patient");
  /**
   * A pair for lookups that expect exactly one consent entry: one info for none found, one for
   * more than one.
   */
  SExceptionInfo NoConsentEntryFound = new SExceptionInfo("No consent entry found");
  SExceptionInfo TooMuchConsentEntriesFound = new SExceptionInfo("Too many consent entries found");
  SExceptionInfo UnableToDefineReturnFieldsForPAPDtoHandle = new SExceptionInfo("Unable to define the return fields of the PAP DTO handle");
  SExceptionInfo IDGenerationFailed = new SExceptionInfo("Generation of the ID failed");
  /**
   * Write failures are split by operation, so a log line shows whether the insert, the delete or
   * the update broke.
   */
  SExceptionInfo InsertConsentError = new SExceptionInfo("Error inserting consent");
  SExceptionInfo DeleteConsentError = new SExceptionInfo("Error deleting consent");
  SExceptionInfo UpdateConsentError = new SExceptionInfo("Error updating consent");
  SExceptionInfo DBAccessNullError = new SExceptionInfo("The database access is null");
}
