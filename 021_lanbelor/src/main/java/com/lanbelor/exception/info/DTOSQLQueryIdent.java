package com.lanbelor.exception.info;

/**
 * Identifiers of the DTO queries; a filter carries one so that its SQL can be told apart in
 * the log.
 */
public interface DTOSQLQueryIdent
{
  String SQL_PAP_GET_CONSENT_WITH_ID = "SQL_PAP_GET_CONSENT_WITH_ID";
  String SQL_PAP_GET_CONSENT_WITH_PK_AND_ID = "SQL_PAP_GET_CONSENT_WITH_PK_AND_ID";
  String SQL_PAP_GET_CONSENT_WITH_ID_STATE_AND_TYPE = "SQL_PAP_GET_CONSENT_WITH_ID_STATE_AND_TYPE";
  String SQL_STS_GET_ASSERTION_INFO_WITH_ID = "SQL_STS_GET_ASSERTION_INFO_WITH_ID";
}
