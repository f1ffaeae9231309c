package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Model} (the SDK is served by no registry): the
 * metadata model of a package.
 */
public class Model extends BaseClass {
}
