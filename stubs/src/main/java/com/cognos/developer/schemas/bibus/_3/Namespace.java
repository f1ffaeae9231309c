package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Namespace} (the SDK is served by no registry):
 * the namespace ({@code CAMID(":")}) that holds the roles.
 */
public class Namespace extends BaseClass {
}
