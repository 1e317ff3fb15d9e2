/*
 * Plain record filled from the metadata JSON, pairing a module Id with its query text.
 */
package com.appyet.metadata;

/** The query that lists a FeedQuery module's items. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
