package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code Content} (the SDK is served by no registry): the
 * root of the content store ({@code /content}).
 */
public class Content extends BaseClass {
}
