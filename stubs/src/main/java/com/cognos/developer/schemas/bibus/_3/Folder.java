package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Folder} (the SDK is served by no registry): a
 * folder of the content store.
 */
public class Folder extends BaseClass {
}
