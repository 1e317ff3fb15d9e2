/*
 * Saves and serves recent search queries through the platform's recent-suggestions provider. It
 * uses one authority and query-only mode, so each entry is a single line of text.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search terms that the article list's search offers as suggestions. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.ys.solutions.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
