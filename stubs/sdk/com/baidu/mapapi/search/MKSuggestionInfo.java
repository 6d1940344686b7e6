// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.search.MKSuggestionInfo: one place-name suggestion.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {
    public String key;
    public String city;
}
