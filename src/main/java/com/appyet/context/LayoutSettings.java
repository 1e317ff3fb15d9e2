/*
 * Reads the layout choice from the loaded metadata on every call; nothing is cached here.
 */
package com.appyet.context;

/** How the main screen is laid out, from the metadata. */
public class LayoutSettings {
    private final ApplicationContext context;

    public LayoutSettings(ApplicationContext context) {
        this.context = context;
    }

    /** 1: search in the toolbar menu, 2: search box in the app bar. */
    public int getStyle() {
        return context.metadata.MetadataSetting.LayoutStyle;
    }
}
