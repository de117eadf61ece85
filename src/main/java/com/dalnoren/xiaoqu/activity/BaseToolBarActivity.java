/*
 * Base for screens with a support Toolbar: subclasses supply a layout that must contain
 * toolbar_base_activity and tv_toolbar_base_middle_title. The base styles the status bar,
 * registers each screen in the shared BaseActivity.CONTEXTLIST, and wires navigation clicks to the
 * optional back listener followed by finish. Toolbar content is set through toolbarOption or the
 * setToolbarRight helpers, which keep at most one custom right view at a time in mCurrRightView. A
 * separate static RongContextList lets callers finish a chosen group of activities together.
 */
package com.dalnoren.xiaoqu.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.StatusBarUtil;
import com.dalnoren.xiaoqu.view.OptionOfToolBar;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseToolBarActivity extends AppCompatActivity {
    /**
     * Static and shared by every subclass instance; entries are added only through addActivity and
     * removed by popActivity or popAllActivity, and the list holds strong references until then.
     */
    public static ArrayList<Context> RongContextList = new ArrayList<>();
    /**
     * The view now on the right of the toolbar, so the next right-view call can remove it before
     * adding its own.
     */
    private View mCurrRightView;
    public Toolbar mToolbar;
    public TextView mTxtMiddleTitle;
    OnBackClickListener onBackClickListener;

    public OptionOfToolBar optionOfToolBar;
    /**
     * Set once the default options have been applied in onResumeFragments; a subclass that
     * configures the toolbar earlier can set it to true to keep its own settings.
     */
    boolean hasSetTitle = false;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here if no other screen has made it yet, so the add below never hits null.
        if (BaseActivity.CONTEXTLIST == null) {
            BaseActivity.CONTEXTLIST = new ArrayList<>();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // On API 23 and above, this second setSystemUiVisibility call replaces the flags set just
        // above rather than adding to them, and the status bar is painted white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        BaseActivity.CONTEXTLIST.add(this);
        StatusBarUtil.StatusBarLightMode(this);
        // The layout must be set before the lookups; a layout without toolbar_base_activity leaves
        // mToolbar null, and the listener setup below then throws.
        setContentView(getLayoutId());
        mToolbar = (Toolbar) findViewById(R.id.toolbar_base_activity);
        mTxtMiddleTitle = (TextView) findViewById(R.id.tv_toolbar_base_middle_title);

        setSupportActionBar(mToolbar);
        // Runs the optional back listener before finish, so the listener sees the activity still
        // open.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseToolBarActivity.this.OnBackClick();
                finish();
            }
        });
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Applies the default options once, on the first resume. toolbarOption does not set
        // hasSetTitle, so a toolbarOption call made in a subclass onCreate is replaced here unless
        // hasSetTitle was also set.
        if (!hasSetTitle) {
            toolbarOption(new OptionOfToolBar());
            hasSetTitle = true;
        }
    }

    /**
     * 应用工具栏配置：标题、标题样式、副标题、logo、返回图标和右侧视图
     *
     * @param options 工具栏配置，为空时不做处理
     */
    public void toolbarOption(OptionOfToolBar options) {
        if (options != null) {
            optionOfToolBar = options;
            // An empty or null title clears the text instead of leaving the previous one.
            if (!TextUtils.isEmpty(options.title)) {
                mToolbar.setTitle(options.title);
            } else {
                mToolbar.setTitle("");
            }
            // A titleStyle of 0 picks R.style.ToolbarTitle, and a value above 1 is used as a style
            // resource. A value of 1, or a negative one, leaves the current appearance, so 1 keeps
            // whatever was set last.
            if (options.titleStyle > 1) {
                mToolbar.setTitleTextAppearance(this, options.titleStyle);
            } else if (options.titleStyle == 0) {
                mToolbar.setTitleTextAppearance(this, R.style.ToolbarTitle);
            }
            if (!TextUtils.isEmpty(options.subtitle)) {
                mToolbar.setSubtitle(options.subtitle);
            }
            if (options.logoIds != 0) {
                mToolbar.setLogo(options.logoIds);
            }

            // The same rule applies to leftIconIds: 0 restores the default black left arrow, a
            // value above 1 is used as the drawable, and 1 or below keeps the current icon.
            if (options.leftIconIds > 1) {
                mToolbar.setNavigationIcon(options.leftIconIds);
            } else if (options.leftIconIds == 0) {
                mToolbar.setNavigationIcon(R.mipmap.pic_arrow_black_left);
            }

            // Only one custom right view is kept: the old one is removed before the new one is
            // added, and a null rightView just removes the old one.
            if (options.rightView != null) {
                if (mCurrRightView != null)

                    mToolbar.removeView(mCurrRightView);
                mToolbar.addView(options.rightView);
                mCurrRightView = options.rightView;
            } else {
                if (mCurrRightView != null)
                    mToolbar.removeView(mCurrRightView);
            }
        }

    }

    /**
     * 改变背景色
     */
    public void setToolbarBg(int resId) {
        mToolbar.setBackgroundResource(resId);
    }

    /**
     * 设置背景色，ARGB
     */
    public void setToolbarBackgroudColor(int a, int red, int green, int blue) {
        mToolbar.setBackgroundColor(Color.argb(a, red, green, blue));
    }

    /**
     * 增加右边文字，代表一个功能
     */
    public TextView setToolbarRightView(String functionName) {
        // Wrap-content size with right and vertical-centre gravity places the view at the right
        // end of the toolbar.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        TextView tv = new TextView(this);
        tv.setLayoutParams(params);
        tv.setText(functionName);
        tv.setTextSize(14);
        int tmpPad = Global.dipTopx(this, 10);
        // Padding is 10dp on the left, top and bottom and 15dp on the right, converted to pixels
        // by Global.dipTopx for this screen.
        tv.setPadding(tmpPad, tmpPad, Global.dipTopx(this, 15), tmpPad);
        tv.setTextColor(getResources().getColor(R.color.text_color_2));
        if (mCurrRightView != null)
            mToolbar.removeView(mCurrRightView);
        mToolbar.addView(tv);
        mCurrRightView = tv;
        return tv;
    }

    public void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    /**
     * 增加右边的图标，点击事件在ImageView中自己设置
     */
    public ImageView setToolbarRightImageView(int resId) {
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(params);
        iv.setImageResource(resId);
        int tmpPad = Global.dipTopx(this, 10);
        iv.setPadding(tmpPad, tmpPad, Global.dipTopx(this, 15), tmpPad);
        if (mCurrRightView != null)
            mToolbar.removeView(mCurrRightView);
        mToolbar.addView(iv);
        mCurrRightView = iv;
        return iv;
    }

    public ImageView setToolbarRightImageView(String url) {
        // The height is one fifteenth of Global.screenWidth in pixels, e.g. 72px on a 1080px-wide
        // screen; CENTER_CROP fills that box from the loaded image.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Global.screenWidth / 15);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(params);
        int tmpPad = Global.dipTopx(this, 3);
        iv.setPadding(tmpPad, tmpPad, Global.dipTopx(this, 15), tmpPad);

        // Glide loads asynchronously with the application context, so the view stays empty until
        // the image arrives and the request follows the application's lifecycle rather than this
        // activity's.
        Glide.with(getApplicationContext()).load(url).into(iv);
        if (mCurrRightView != null)
            mToolbar.removeView(mCurrRightView);
        mToolbar.addView(iv);
        mCurrRightView = iv;
        return iv;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground whenever any of these screens resumes; onStop
        // recomputes the flag.
        Global.mAppIsForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restore means the screens were recreated from saved state, so every registered screen
        // is finished and the list emptied, including this one, since onCreate added it earlier.
        if (BaseActivity.CONTEXTLIST != null) {
            for (int i = 0; i < BaseActivity.CONTEXTLIST.size(); i++) {
                Activity activity = (Activity) BaseActivity.CONTEXTLIST.get(i);
                activity.finish();
            }
            BaseActivity.CONTEXTLIST.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks Global.isForeground rather than setting false, since another screen of the app may
        // still be visible after this one stops.
        Global.mAppIsForeground = Global.isForeground(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters the screen so the static list does not keep a destroyed activity.
            BaseActivity.CONTEXTLIST.remove(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finish所有的activity
     */
    public void popAllActivity() {
        try {
            // Each entry is cast to Activity, so only activities belong here; if a cast throws,
            // the catch ends the loop early and the list is not cleared.
            Iterator<Context> iterator = RongContextList.iterator();
            while (iterator.hasNext()) {
                Context context = iterator.next();
                if (context != null) {
                    ((Activity) context).finish();
                }

            }
            RongContextList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finish集合中的单独的activity
     */
    public void popActivity(Context context) {
        // Finishes only contexts that were registered with addActivity; others are ignored.
        if (RongContextList.contains(context)) {
            ((Activity) context).finish();
            RongContextList.remove(context);
        }
    }

    /**
     * 将activity加入集合，为了避免多次重复打开，添加前先判断集合中是否含有
     * 同一个
     */
    public void addActivity(Context context) {
        // contains uses equals, so adding the same activity twice keeps a single entry.
        if (!RongContextList.contains(context))
            RongContextList.add(context);
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        onBackClickListener = listener;
    }

    /**
     * Called by the navigation click before finish; does nothing when no listener is set.
     */
    public void OnBackClick() {
        if (onBackClickListener != null) {
            onBackClickListener.onBackClick();
        }
    }

    public interface OnBackClickListener {
        void onBackClick();
    }
}
