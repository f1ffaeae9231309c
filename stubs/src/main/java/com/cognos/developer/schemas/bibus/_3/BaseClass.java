package com.cognos.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the report server SDK type {@code BaseClass} (the SDK is served by no registry):
 * the base type of all objects in the content store. Its properties are kept by name, so the
 * stand-in server can copy, merge and filter them.
 */
public abstract class BaseClass implements java.io.Serializable {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    Object get(String name) {
        return properties.get(name);
    }

    void set(String name, Object value) {
        properties.put(name, value);
    }

    /** The properties by name (as the PropEnum values name them). */
    Map<String, Object> properties() {
        return properties;
    }


    public StringProp getSearchPath() {
        return (StringProp) get("searchPath");
    }

    public void setSearchPath(StringProp searchPath) {
        set("searchPath", searchPath);
    }

    public GuidProp getStoreID() {
        return (GuidProp) get("storeID");
    }

    public void setStoreID(GuidProp storeID) {
        set("storeID", storeID);
    }

    public TokenProp getDefaultName() {
        return (TokenProp) get("defaultName");
    }

    public void setDefaultName(TokenProp defaultName) {
        set("defaultName", defaultName);
    }

    public MultilingualTokenProp getName() {
        return (MultilingualTokenProp) get("name");
    }

    public void setName(MultilingualTokenProp name) {
        set("name", name);
    }

    public PolicyArrayProp getPolicies() {
        return (PolicyArrayProp) get("policies");
    }

    public void setPolicies(PolicyArrayProp policies) {
        set("policies", policies);
    }

    public BaseClassArrayProp getParent() {
        return (BaseClassArrayProp) get("parent");
    }

    public void setParent(BaseClassArrayProp parent) {
        set("parent", parent);
    }
}
