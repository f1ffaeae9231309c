package com.cognos.developer.schemas.bibus._3;

/**
 * Stand-in for the report server SDK type {@code DeploymentImportRule} (the SDK is served by no
 * registry): one import rule: the object in the archive, its new name and its new parent.
 */
public class DeploymentImportRule implements java.io.Serializable {
    private SearchPathSingleObject archiveSearchPath;
    private MultilingualToken[] name;
    private SearchPathSingleObject parent;

    public SearchPathSingleObject getArchiveSearchPath() {
        return archiveSearchPath;
    }

    public void setArchiveSearchPath(SearchPathSingleObject archiveSearchPath) {
        this.archiveSearchPath = archiveSearchPath;
    }

    public MultilingualToken[] getName() {
        return name;
    }

    public void setName(MultilingualToken[] name) {
        this.name = name;
    }

    public SearchPathSingleObject getParent() {
        return parent;
    }

    public void setParent(SearchPathSingleObject parent) {
        this.parent = parent;
    }
}
