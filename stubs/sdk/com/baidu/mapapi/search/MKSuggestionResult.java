// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.search.MKSuggestionResult: a list of suggestions.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {
    private final ArrayList<MKSuggestionInfo> suggestions = new ArrayList<>();

    public ArrayList<MKSuggestionInfo> getAllSuggestions() { return suggestions; }
    public int getSuggestionNum() { return suggestions.size(); }
}
