/*
 * Hosts the main screen: a bottom bar of two nav views that switch between two fragments in one
 * container, plus startup work. onCreate builds the bar, selects tab 0, requests the H5 address
 * map into Global.H5Map, and runs a version update check after 2000 ms. setTabSelection hides
 * every created fragment, then adds the chosen one on first use or shows it, and marks the
 * matching nav view as selected. The back key goes through a two-press exit that uses the static
 * isExit flag and a Timer; the second press resets shared Global values before finishing.
 */
package com.dalnoren.xiaoqu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.fragment.RedpacketFragment;
import com.dalnoren.xiaoqu.fragment.RenWuFragment;
import com.dalnoren.xiaoqu.fragment.WalletFragment;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.VersionUpdateUtils;
import com.dalnoren.xiaoqu.view.BottomNavImageTitleView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    private BottomNavImageTitleView mImageRedpacket, mImageWallet;
    private BottomNavImageTitleView[] mImageRes;

    protected String[] mNavTitles = null;
    /**
     * Indexed together with mNavTitles and mImageRes: index 0 is the red packet tab and index 1
     * the wallet tab, the same numbers setTabSelection uses.
     */
    private int mNavIconResID[] = new int[]{
            R.drawable.pic_nav_redpacket_icon,
            R.drawable.pic_nav_wallet_icon,
    };

    private FragmentManager mFragManager = null;
    /**
     * -1 means no tab has been chosen yet, so the first setTabSelection(0) is not skipped by the
     * same-index check.
     */
    private int mCurrNavIndex = -1;

    private RedpacketFragment mRedpacketFrag;
    private RenWuFragment mRenWuFrag;
    private WalletFragment mWalletFrag;

    /**
     * True only during the 2000 ms window after a first back press.
     */
    private static Boolean isExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        fetchH5Web();
        // The Handler is created on the main thread in onCreate, so the update check runs there
        // 2000 ms later, after the first tab and the H5 request have been started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new VersionUpdateUtils(MainActivity.this).checkUpdate();
            }
        }, 2000);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        mNavTitles = new String[]{
                getString(R.string.fetch_redpacket),
                getString(R.string.wallet)
        };
        mImageRedpacket = (BottomNavImageTitleView) findViewById(R.id.view_nav_redpacket);
        mImageWallet = (BottomNavImageTitleView) findViewById(R.id.view_nav_wallet);

        mImageRedpacket.setOnClickListener(this);
        mImageWallet.setOnClickListener(this);

        mImageRes = new BottomNavImageTitleView[]{mImageRedpacket, mImageWallet};
        for (int i = 0; i < mImageRes.length; i++) {
            mImageRes[i].setIcon(mNavIconResID[i], mNavTitles[i]);
        }

        mFragManager = getSupportFragmentManager();
        setTabSelection(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_nav_redpacket:
                setTabSelection(0);
                break;
            case R.id.view_nav_wallet:
                setTabSelection(1);
                break;
        }
    }

    private void setTabSelection(int index) {
        // Tapping the tab already shown does nothing, so no empty transaction is committed.
        if (mCurrNavIndex == index) {
            return;
        }
        FragmentTransaction ft = mFragManager.beginTransaction();
        // Hiding every created fragment first leaves only the one shown or added below visible.
        hideFragments(ft);

        Bundle bundle = new Bundle();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_right);

        switch (index) {
            case 0:
                // Each fragment is created on its first selection and kept afterwards, so
                // switching back shows the same instance.
                if (mRedpacketFrag == null) {
                    mRedpacketFrag = RedpacketFragment.newInstance();
                    ft.add(R.id.frame_main_content, mRedpacketFrag);
                } else {
                    ft.show(mRedpacketFrag);
                }
                break;

            case 1:
                if (mWalletFrag == null) {
                    mWalletFrag = WalletFragment.newInstance();
                    ft.add(R.id.frame_main_content, mWalletFrag);
                } else {
                    ft.show(mWalletFrag);
                }
                break;
        }

        // commitAllowingStateLoss lets the switch go through even after the activity's state has
        // been saved, in which case the change can be lost on restore.
        ft.commitAllowingStateLoss();
        mCurrNavIndex = index;
        // 同时修改UI
        int size = mImageRes.length;
        // Each nav view gets its index and whether it matches the chosen tab; for index 1 the
        // wallet view is selected and the red packet view deselected.
        for (int i = 0; i < size; i++) {
            if (i == index) {
                mImageRes[i].setSelected(i, true);
            } else {
                mImageRes[i].setSelected(i, false);
            }
        }
    }

    private void hideFragments(FragmentTransaction ft) {
        if (mRedpacketFrag != null) {
            ft.hide(mRedpacketFrag);
        }
        if (mWalletFrag != null) {
            ft.hide(mWalletFrag);
        }
    }

    public void fetchH5Web() {
        HashMap<String, String> params = new HashMap<>();
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params).fetchH5Web(new BaseListener() {

            @Override
            public void onSuccess(BaseDataBean baseBean) {
                // Stored globally for JiFenActivity's web links; a failure or error leaves any
                // earlier map in place.
                Global.H5Map = (Map<String, String>) baseBean.response;
            }

            @Override
            public void onError(String errorMsg) {
            }

            @Override
            public void onFailure(BaseDataBean baseBean) {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//重写onKeyDown当用户点击返回键的时候调用
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super means this press does not close the screen
            // through the default back handling; only the second press inside the window finishes
            // it.
            exitAPPFromBack();
            return false;
        }
        // Every other key (volume and the rest) goes on to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 双击退出函数
     **/
    private void exitAPPFromBack() {

        if (!isExit) {
            isExit = true;
            Toast.makeText(this, getResources().getString(R.string.exit_app_tip), Toast.LENGTH_SHORT).show();
            // The Timer thread clears the static flag after 2 s and then ends; since the flag is
            // static it is shared by every instance.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                    timer.cancel();
                }
            }, 2000);
        } else {
            // A second press within 2000 ms releases the shared data and finishes this activity.
            realeaseData();
            finish();
        }
    }

    /**
     * 退出APP时释放某些数据
     */
    private void realeaseData() {
        // The resets run in order. If one throws, such as clear() on a CONTEXTLIST that is already
        // null, the rest are skipped and the exception is only printed.
        try {
            Global.screenWidth = 0;
            Global.screenHeight = 0;
            Global.mSystemMsgNum = 0;
            Global.USERINFOMAP = null;
            Global.IMEI = null;
            Global.MODEL = null;
            BaseActivity.CONTEXTLIST.clear();
            BaseActivity.CONTEXTLIST = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
