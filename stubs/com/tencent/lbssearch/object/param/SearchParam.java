/*
 * Stand-in for the Tencent LBS search service (a server), answered by Android's Geocoder: a
 * search for places around a point (Nearby). TencentSearch uses the point, the radius and the
 * page size; the keyword, order and category filter are kept but the Geocoder cannot apply them.
 */
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class SearchParam {

    public static class Nearby {

        private Location point;
        private int r = 1000;

        public Nearby point(Location point) {
            this.point = point;
            return this;
        }

        public Nearby r(int r) {
            this.r = r;
            return this;
        }

        /** Read by TencentSearch. */
        public Location getPoint() {
            return point;
        }

        /** Read by TencentSearch: the radius in metres. */
        public int getR() {
            return r;
        }
    }

    private String keyword;
    private int pageSize = 10;
    private boolean orderby;
    private Nearby boundary;
    private String[] filter;

    public SearchParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SearchParam page_size(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public SearchParam orderby(boolean orderby) {
        this.orderby = orderby;
        return this;
    }

    public SearchParam boundary(Nearby boundary) {
        this.boundary = boundary;
        return this;
    }

    public SearchParam filter(String... filter) {
        this.filter = filter;
        return this;
    }

    /** Read by TencentSearch. */
    public int getPageSize() {
        return pageSize;
    }

    /** Read by TencentSearch. */
    public Nearby getBoundary() {
        return boundary;
    }
}
