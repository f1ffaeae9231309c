package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code UpdateOptions} (the SDK is served by no
 * registry): the options of an update.
 */
public class UpdateOptions implements java.io.Serializable {
}
