package com.branerix.install.base;

import java.util.Properties;

/**
 * The fields a unit keeps in its Properties.txt, each mapped to the installer variable that
 * holds its value.
 */
public abstract class BaseProperties {

    public abstract Properties getPropertiesMap();
}
