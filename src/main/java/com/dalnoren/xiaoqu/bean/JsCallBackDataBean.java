package com.dalnoren.xiaoqu.bean;

/**
 * Sent back to JS as JSON, telling the page which toolbar button was pressed.
 */
public class JsCallBackDataBean {
    public String returnTag;
}
