package com.dalnoren.xiaoqu.bean;

/**
 * The message a page sends through CocoObj.AppAction(json): protocol selects the action, data is
 * an object or an array of menu maps, callback names the JS callback.
 */
public class DalnorenJsBean {
    public String protocol;
    public Object data;
    public String callback;
}
