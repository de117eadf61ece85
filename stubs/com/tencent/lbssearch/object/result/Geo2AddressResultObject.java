/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: the
 * reverse-geocode answer, result.ad_info.city.
 */
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

public class Geo2AddressResultObject extends BaseObject {

    public static class ReverseAddressResult {
        public AdInfo ad_info = new AdInfo();

        public static class AdInfo {
            public String city;
        }
    }

    public ReverseAddressResult result = new ReverseAddressResult();
}
