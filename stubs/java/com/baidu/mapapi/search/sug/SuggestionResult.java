// Stand-in for Baidu search SDK's SuggestionResult: the places that match a keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {

    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
        public LatLng pt;
    }

    private final List<SuggestionInfo> suggestions;

    SuggestionResult(ERRORNO error, List<SuggestionInfo> suggestions) {
        this.error = error;
        this.suggestions = suggestions;
    }

    /** The matches, those in the asked city first; null when nothing matches. */
    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }
}
