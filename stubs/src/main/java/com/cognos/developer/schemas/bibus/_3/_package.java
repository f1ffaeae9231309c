package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code _package} (the SDK is served by no registry): a
 * package: a model and the reports on it.
 */
public class _package extends BaseClass {
}
