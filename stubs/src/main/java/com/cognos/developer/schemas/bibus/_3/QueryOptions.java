package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code QueryOptions} (the SDK is served by no registry):
 * the options of a query.
 */
public class QueryOptions implements java.io.Serializable {
}
