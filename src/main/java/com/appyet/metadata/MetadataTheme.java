/*
 * Plain record filled from the metadata JSON and read through ThemeManager.
 */
package com.appyet.metadata;

/** The app's theme: dark or light, and the action bar's colour ("#RRGGBB"). */
public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
}
