package com.branerix.install.utils;

import java.util.Properties;

/**
 * One row of the installable-unit table: Key, Name, Dir (its payload folder, or its install
 * folder for an installed unit), Version, Build and Type ("adapter" for web applications).
 */
public class InstallableUnit {

    private final Properties m_props;

    public InstallableUnit(Properties props) {
        m_props = props;
    }

    public String getProperty(String name) {
        return m_props.getProperty(name, "");
    }

    public Properties getProperties() {
        return m_props;
    }

    public String getKey() {
        return getProperty("Key");
    }

    public String getName() {
        return getProperty("Name");
    }

    public String getDir() {
        return getProperty("Dir");
    }

    public String getVersion() {
        return getProperty("Version");
    }

    public String getBuild() {
        return getProperty("Build");
    }

    public String getType() {
        return getProperty("Type");
    }
}
