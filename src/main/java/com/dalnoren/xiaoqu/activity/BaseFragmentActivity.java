package com.dalnoren.xiaoqu.activity;

import android.os.Bundle;

/**
 * Base for screens hosting fragments: the layout of getLayoutId() is set in onCreate, so a
 * subclass can look up its views right after super.onCreate. Like the other screens it is kept in
 * BaseActivity.CONTEXTLIST while it exists, so logout also finishes it.
 */
public abstract class BaseFragmentActivity extends BaseActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
