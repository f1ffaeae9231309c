package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Option} (the SDK is served by no registry): the
 * base type of all options.
 */
public abstract class Option implements java.io.Serializable {
}
