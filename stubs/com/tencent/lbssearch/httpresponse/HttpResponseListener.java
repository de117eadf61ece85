/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: receives
 * an answer on the main thread. onSuccess gets a Geo2AddressResultObject, SearchResultObject or
 * SuggestionResultObject, by the call made.
 */
package com.tencent.lbssearch.httpresponse;

public interface HttpResponseListener {

    void onSuccess(int statusCode, BaseObject object);

    void onFailure(int statusCode, String message, Throwable throwable);
}
