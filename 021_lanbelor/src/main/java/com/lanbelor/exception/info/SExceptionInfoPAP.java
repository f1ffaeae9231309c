/*
 * Error infos for checking and converting XACML policy data; unlike SExceptionInfoPAPDto, this
 * interface does not extend SExceptionInfoDTO, so the DTO-wide infos are not inherited here.
 */
package com.lanbelor.exception.info;

/**
 * Error infos of the policy handling (XACML documents).
 */
public interface SExceptionInfoPAP
{
  SExceptionInfo InvalidXACMLPolicySet = new SExceptionInfo("Invalid XACML policy or policy set");
  SExceptionInfo MissingPolicySetId = new SExceptionInfo("Missing policy set ID");
  SExceptionInfo XACMLPolicySetIsNull = new SExceptionInfo("The XACML policy set is null");
  SExceptionInfo ConsentDataIsNull = new SExceptionInfo("The consent data is null");
  SExceptionInfo UnableToConvertXACML = new SExceptionInfo("Unable to convert the XACML data");
  SExceptionInfo UnableToReplaceXACMLReference = new SExceptionInfo("Unable to replace the XACML reference");
}
