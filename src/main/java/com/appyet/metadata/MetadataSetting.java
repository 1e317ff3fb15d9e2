/*
 * Plain flags and layout values filled by field name from the metadata JSON. Other code reads
 * them, and nothing here computes them.
 */
package com.appyet.metadata;

/** App-wide switches of the metadata. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    /** 1: search in the toolbar menu, 2: search box in the app bar. */
    public int LayoutStyle;
    public String DefaultLayout;
}
