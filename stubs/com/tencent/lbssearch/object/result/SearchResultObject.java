/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: the
 * places found around a point. SearchResultData is an inner (non-static) class, as the app
 * creates it with obj.new SearchResultData().
 */
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class SearchResultObject extends BaseObject {

    public class SearchResultData {
        public String title;
        public String address;
        public Location location;
    }

    public List<SearchResultData> data;
}
