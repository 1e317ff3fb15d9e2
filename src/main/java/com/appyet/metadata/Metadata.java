/*
 * Holds the app's shipped configuration, read by load from the metadata.json asset, whose
 * top-level keys Gson maps onto these fields by exact name.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The app's metadata, shipped as assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) throws IOException {
        // A key missing from the JSON leaves its field null. Try-with-resources closes the reader
        // even when parsing throws.
        try (Reader in = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Metadata.class);
        }
    }
}
