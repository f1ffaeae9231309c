package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Report} (the SDK is served by no registry): a
 * report.
 */
public class Report extends AuthoredReport {
}
