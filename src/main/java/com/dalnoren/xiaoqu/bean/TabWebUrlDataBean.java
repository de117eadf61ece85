package com.dalnoren.xiaoqu.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tab page data read from the JSON query of an H5 url; content is put into an Intent as a
 * Serializable extra, so it must be a list of HashMaps.
 */
public class TabWebUrlDataBean {
    public String title;
    public String target;
    public ArrayList<HashMap<String, Object>> content;
}
