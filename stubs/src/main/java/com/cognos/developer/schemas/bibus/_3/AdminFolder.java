package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code AdminFolder} (the SDK is served by no registry):
 * the administration folder ({@code /adminFolder}) that holds the deployments.
 */
public class AdminFolder extends BaseClass {
}
