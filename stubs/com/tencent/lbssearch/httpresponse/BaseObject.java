/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: the
 * supertype of the three answers.
 */
package com.tencent.lbssearch.httpresponse;

public abstract class BaseObject {
}
