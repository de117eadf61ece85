package com.dalnoren.xiaoqu.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Base for the plain screens: each one is kept in CONTEXTLIST while it exists, so logout can
 * finish every open screen.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every screen, including the BaseToolBarActivity ones; created lazily, and nulled by
     * MainActivity when the app exits.
     */
    public static ArrayList<Context> CONTEXTLIST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CONTEXTLIST == null) {
            CONTEXTLIST = new ArrayList<>();
        }
        CONTEXTLIST.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters the screen so the static list does not keep a destroyed activity.
            CONTEXTLIST.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
