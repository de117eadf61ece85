/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: the
 * keyword to suggest places for.
 */
package com.tencent.lbssearch.object.param;

public class SuggestionParam {

    private String keyword;

    public SuggestionParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /** Read by TencentSearch. */
    public String getKeyword() {
        return keyword;
    }
}
