package com.cognos.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the report server SDK type {@code Enumeration} (the SDK is served by no registry):
 * the base of the SDK's enumerations: a named value, equal to another of its class and value.
 */
public abstract class Enumeration implements java.io.Serializable {
    private static final Map<String, Enumeration> VALUES = new HashMap<String, Enumeration>();

    private final String value;

    protected Enumeration(String value) {
        this.value = value;
        synchronized (VALUES) {
            VALUES.put(getClass().getName() + ':' + value, this);
        }
    }

    /** The constant of the class with the value. */
    protected static <T extends Enumeration> T lookup(Class<T> type, String value) {
        Enumeration result;
        synchronized (VALUES) {
            result = VALUES.get(type.getName() + ':' + value);
        }
        if (result == null) {
            throw new IllegalArgumentException(value);
        }
        return type.cast(result);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && value.equals(((Enumeration) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    /** After deserialization the constant itself, so that == holds as for the SDK's constants. */
    protected Object readResolve() {
        return lookup(getClass(), value);
    }
}
