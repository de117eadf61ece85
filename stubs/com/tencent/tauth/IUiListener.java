/*
 * Stand-in for the QQ open SDK (a sign-in and share service, not served): the answer listener
 * that Tencent's calls report to. Written from the app's callers.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onCancel();

    void onComplete(Object response);

    void onError(UiError e);
}
