/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: the
 * places that match a keyword.
 */
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class SuggestionResultObject extends BaseObject {

    public static class SuggestionData {
        public String title;
        public String address;
        public Location location;
    }

    public List<SuggestionData> data;
}
