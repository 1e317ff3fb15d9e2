/*
 * Reads the dark flag and the active theme from the context's loaded metadata on every call. It
 * turns that flag into the app's style resource and into a snackbar's background, message and
 * action colours.
 */
package com.appyet.manager;

import android.graphics.Color;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;
import com.ys.solutions.R;

/** The app's theme, from the metadata. */
public class ThemeManager {
    private final ApplicationContext context;

    public ThemeManager(ApplicationContext context) {
        this.context = context;
    }

    public boolean isDark() {
        return context.metadata.MetadataTheme.IsDark;
    }

    public MetadataTheme getActiveTheme() {
        return context.metadata.MetadataTheme;
    }

    public int getThemeResId() {
        return isDark() ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    /** Gives a snackbar the theme's colours. */
    public void styleSnackbar(Snackbar snackbar) {
        // The background contrasts with the theme, and the text colour on the next line is chosen
        // to match it, for example white text on the dark background used with the light theme.
        snackbar.getView().setBackgroundColor(isDark() ? 0xFFE0E0E0 : 0xFF323232);
        int text = isDark() ? 0xFF212121 : Color.WHITE;
        ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(text);
        snackbar.setActionTextColor(isDark() ? 0xFF1565C0 : 0xFFFFC107);
    }
}
