/*
 * Registers a recent-search-suggestions provider under a fixed authority, storing only the query
 * text of past searches (DATABASE_MODE_QUERIES).
 */
package com.dradetia.hot97summerjam.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Creates search suggestions as the user enters a search term.
 */
public class SeedSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SeedSuggestionProvider() {
        setupSuggestions("com.dradetia.hot97summerjam.providers.seedsuggestionprovider", DATABASE_MODE_QUERIES);
    }
}
