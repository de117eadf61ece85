package com.dalnoren.xiaoqu.data;

/**
 * The JSON envelope of every server answer: {code, msg, response, other}, filled by Gson.
 * response is a Map or an ArrayList depending on the call; other carries paging data.
 */
public class BaseDataBean {
    public int code;
    public String msg;
    public Object response;
    public Object other;
}
