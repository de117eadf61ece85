package com.dalnoren.xiaoqu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base for screens hosting fragments: the layout of getLayoutId() is set in onCreate, so a
 * subclass can look up its views right after super.onCreate.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
