/*
 * Plain fields filled by name from the metadata JSON, with no logic of their own.
 */
package com.appyet.metadata;

/** A feed that the app ships with, in the module whose Id is ModuleId. */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
