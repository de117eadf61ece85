package com.dalnoren.xiaoqu.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base for screens hosting fragments: the layout of getLayoutId() is set in onCreate, so a
 * subclass can look up its views right after super.onCreate. Like the other screens it is kept in
 * BaseActivity.CONTEXTLIST while it exists, so logout also finishes it.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BaseActivity.CONTEXTLIST == null) {
            BaseActivity.CONTEXTLIST = new ArrayList<>();
        }
        BaseActivity.CONTEXTLIST.add(this);
        setContentView(getLayoutId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // MainActivity nulls the list when the app exits.
            BaseActivity.CONTEXTLIST.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
