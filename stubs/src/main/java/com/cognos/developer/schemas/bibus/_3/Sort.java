package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Sort} (the SDK is served by no registry): a sort
 * order of a query.
 */
public class Sort implements java.io.Serializable {
}
