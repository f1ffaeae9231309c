package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AsynchDetail} (the SDK is served by no registry):
 * the base type of the details of a reply.
 */
public abstract class AsynchDetail implements java.io.Serializable {
}
