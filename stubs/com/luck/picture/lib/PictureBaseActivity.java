/*
 * Small working replacement for the picture-picker library's base screen (not served in this
 * API): a plain FragmentActivity that the project's LeaveMsgCoverActivity extends.
 */
package com.luck.picture.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class PictureBaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
