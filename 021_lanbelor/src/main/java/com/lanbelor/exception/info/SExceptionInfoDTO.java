package com.lanbelor.exception.info;

/**
 * Error infos common to all DTOs.
 */
public interface SExceptionInfoDTO
{
  SExceptionInfo DTO_IS_NULL = new SExceptionInfo("The DTO is null");
  SExceptionInfo PrimaryKeyIsNull = new SExceptionInfo("The primary key of the DTO is null");
}
