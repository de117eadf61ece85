/*
 * Shows one of five paged lists of diamond, treasure and withdrawal data, and refreshes the list
 * from the server whenever the view, filter or page changes. Tapping the toolbar title opens a top
 * popup that picks the view index. onRefresh, onLoadMore and the top popup all map that index to
 * one of four request methods. Each request method sends mCurrPage, then either replaces or
 * appends the adapter's rows. A bottom popup, opened from the right toolbar button and shown only
 * for view 0, sets a paytype filter and reloads that view. mCurrPage, mTopFilterSelectedIndex and
 * mListRound are shared by every request callback.
 */
package com.dalnoren.xiaoqu.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.adapter.RedPacketGuAdapter;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.view.MyRecyclerView;
import com.dalnoren.xiaoqu.view.OptionOfToolBar;
import com.dalnoren.xiaoqu.view.RPGBottomFilterPopupWindow;
import com.dalnoren.xiaoqu.view.RPGTopFilterPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RedPacketGuActivity extends BaseToolBarActivity implements View.OnClickListener {
    private MyRecyclerView myRecyclerView;
    private RedPacketGuAdapter mAdapter;

    private TextView mTxtRightFilter;
    private RPGTopFilterPopupWindow mTopPopWindow;
    private RPGBottomFilterPopupWindow mBottomPopWindow; //筛选条件-底部弹出框
    private TextView mTxtHeaderNum; //当前红包数量、价格、金额
    private TextView mTxtHeaderTitle; //头部的标题
    private View mContentBg; //背景半透明黑色，PopWindow弹出时显示
    //0钻石总价值 1钻石总数 2钻石价 3已发放 4提现记录
    private String[] mTopFilterConditions = {"钻石价值", "钻石数", "钻石价", "发宝藏", "提现记录"}; //头部标题及筛选条件数组

    /**
     * Codes sent as paytype, picked by the position the bottom popup reports. The last entry "-1"
     * means no paytype parameter is sent.
     */
    private String[] mBottomConditions = {"3", "5", "1", "4", "2", "8", "9", "-1"};
    /**
     * Index into mTopFilterConditions. Views 0 and 1 share getRedPacketGuValue and differ only in
     * the isamount parameter.
     */
    private int mTopFilterSelectedIndex = 0; //当前选中的Header筛选条件
    private String mBottomFilterSelectedIndex = "-1"; //当前筛选条件 -1全部
    /**
     * Advanced before a load-more request and moved back by one when a page comes back empty or
     * fails, so the next load-more asks for the same page again. For example, if page 3 is empty,
     * the count returns to 2 and the next scroll requests 3 again.
     */
    private int mCurrPage = 1;
    /**
     * Counts the refreshes that emptied the list. Each request keeps the count it was sent under,
     * and an answer that comes back after a later refresh (another view, filter or pull) is dropped.
     */
    private int mListRound = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_red_packet_gu;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初始化Toolbar，设置右面筛选按钮
     *
     * @param toolBar
     */
    @Override
    public void toolbarOption(OptionOfToolBar toolBar) {
        super.toolbarOption(toolBar);
        // This is the only place mTxtRightFilter is set, which is why setHeaderInfo checks it for
        // null.
        mTxtRightFilter = setToolbarRightView("筛选");
        mTxtRightFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = findViewById(android.R.id.content);
                //显示底部弹出框
                mBottomPopWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                // Dims the window while the bottom popup is open. The popup's dismiss listener
                // below restores full alpha.
                Global.setBackgroundAlpha(RedPacketGuActivity.this, 0.6f);
            }
        });
    }

    private void initView() {
        myRecyclerView = (MyRecyclerView) findViewById(R.id.recyclerview_rpg);
        mContentBg = findViewById(R.id.view_rpg_content_bg);
        mTxtHeaderTitle = (TextView) findViewById(R.id.tv_rpg_header_title);
        mTxtHeaderNum = (TextView) findViewById(R.id.tv_rpg_header_num);

        // mTxtMiddleTitle comes from the base toolbar. Its clicks go to onClick, which opens the
        // top view chooser.
        mTxtMiddleTitle.setVisibility(View.VISIBLE);
        mTxtMiddleTitle.setOnClickListener(this);
        //Header标题点击弹出框，PopWindow初始化
        mTopPopWindow = new RPGTopFilterPopupWindow(this);
        mTopPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal, by choice or by tapping outside, turns the arrow back down and
                // hides the dark overlay.
                setTopFilterStatus(false);
            }
        });
        //底部筛选条件弹出框，PopWindow初始化
        mBottomPopWindow = new RPGBottomFilterPopupWindow(this);
        mBottomPopWindow.setOnChoosedListener(new RPGBottomFilterPopupWindow.OnChoosedListener() {
            @Override
            public void OnChoosed(int pos) {
                // The filter button is visible only on view 0, so a choice here always reloads
                // through getRedPacketGuValue. refresh=true clears the list and starts a new
                // round, so answers still pending for the old filter are dropped.
                mBottomFilterSelectedIndex = mBottomConditions[pos];
                mCurrPage = 1;
                myRecyclerView.setRefreshing(true);
                getRedPacketGuValue(true);
            }
        });
        mBottomPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Global.setBackgroundAlpha(RedPacketGuActivity.this, 1.0f);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        myRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new RedPacketGuAdapter(this);
        myRecyclerView.setAdapter(mAdapter);

        myRecyclerView.setOnRefreshListener(new MyRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts at page 1 for the current view. The branches below must match
                // the mapping in onClick and onLoadMore.
                mCurrPage = 1;
                //0钻石总价值 1钻石总数 2钻石价 3已发放 4提现记录
                if (mTopFilterSelectedIndex == 0 || mTopFilterSelectedIndex == 1) {
                    getRedPacketGuValue(true);
                } else if (mTopFilterSelectedIndex == 2) {
                    redPacketGuPrice(true);
                } else if (mTopFilterSelectedIndex == 3) {
                    getSendRedPacketRecordList(true);
                } else if (mTopFilterSelectedIndex == 4) {
                    redPacketGuTiXian(true);
                }
            }

            @Override
            public void onLoadMore() {
                // The page is increased before the request. Each request method undoes this in its
                // callbacks when the page is empty or fails.
                mCurrPage += 1;
                if (mTopFilterSelectedIndex == 0 || mTopFilterSelectedIndex == 1) {
                    getRedPacketGuValue(false);
                } else if (mTopFilterSelectedIndex == 2) {
                    redPacketGuPrice(false);
                } else if (mTopFilterSelectedIndex == 3) {
                    getSendRedPacketRecordList(false);
                } else if (mTopFilterSelectedIndex == 4) {
                    redPacketGuTiXian(false);
                }
            }
        });
        mTxtMiddleTitle.setText(mTopFilterConditions[0]);
        setHeaderInfo(mTopFilterSelectedIndex);

        // The first load passes refresh=false, so the round stays 0 and nothing is cleared. The
        // adapter starts empty, so the first rows still go through setList.
        myRecyclerView.setRefreshing(true);
        getRedPacketGuValue(false); //默认加载钻石价值
    }

    /**
     * Sets the header title and total for view index. Totals come from Global.USERINFOMAP, and
     * view 4 shows the same total_amount as view 0. For view 2 the header shows ￥0.00 until
     * redPacketGuPrice's first non-empty page writes stocks_price. The right filter button is
     * shown only for view 0.
     */
    private void setHeaderInfo(int index) {
        mTxtHeaderTitle.setText(mTopFilterConditions[index]);
        switch (index) {
            case 0:
                mTxtHeaderNum.setText("￥" + Global.USERINFOMAP.get("total_amount")); //钻石总价值
                break;
            case 1:
                mTxtHeaderNum.setText(Global.USERINFOMAP.get("total_stocks")); //钻石总数
                break;
            case 2:
                mTxtHeaderNum.setText("￥0.00"); //单个钻石价格
                break;
            case 3:
                mTxtHeaderNum.setText("￥" + Global.USERINFOMAP.get("send_amount")); //发放宝藏总金额
                break;
            case 4:
                mTxtHeaderNum.setText("￥" + Global.USERINFOMAP.get("total_amount"));
                break;
            default:
                break;
        }
        if (mTxtRightFilter != null) {
            if (index == 0) {
                mTxtRightFilter.setVisibility(View.VISIBLE);
            } else {
                mTxtRightFilter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_toolbar_base_middle_title: //头部的标题Title
                // The choice listener is attached again on every title click, just before the
                // popup is used.
                mTopPopWindow.showAsDropDown(mToolbar,0,0,Gravity.BOTTOM);
                mTopPopWindow.setOnChoosedListener(new RPGTopFilterPopupWindow.OnChoosedListener() {
                    @Override
                    public void OnChoosed(int pos) {
                        // Choosing the view already shown does nothing, so the list is not
                        // reloaded.
                        if (mTopFilterSelectedIndex == pos) {return;}
                        mTopFilterSelectedIndex = pos;
                        mTxtMiddleTitle.setText(mTopFilterConditions[pos]);
                        mCurrPage = 1;
                        setHeaderInfo(mTopFilterSelectedIndex);
                        // The same index-to-request mapping as onRefresh, with refresh=true so the
                        // old view's rows are cleared and its pending answers are ignored.
                        myRecyclerView.setRefreshing(true);
                        //0钻石总价值 1钻石总数 2钻石价 3已发放 4提现记录
                        if (pos == 0 || pos == 1) {
                            getRedPacketGuValue(true);
                        } else if (pos == 2) {
                            redPacketGuPrice(true);
                        } else if (pos == 3) {
                            getSendRedPacketRecordList(true);
                        } else if (pos == 4) {
                            redPacketGuTiXian(true);
                        }
                    }
                });
                // Arrow up and overlay shown. The popup's dismiss listener set in initView
                // reverses both.
                setTopFilterStatus(true);
                break;
            default:
                break;
        }
    }

    /**
     * 设置顶部筛选条件弹出框的箭头状态，显示或隐藏背景黑色半透明背景
     * @param show true弹出框显示状态，箭头向上，并显示背景
     *             false弹出框隐藏状态，箭头向下，并隐藏背景
     */
    private void setTopFilterStatus(boolean show) {
        if (show) {
            mContentBg.setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.pic_arrow_up_icon);
            // setCompoundDrawables draws with the drawable's own bounds, so without setBounds the
            // arrow would have zero size and not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTxtMiddleTitle.setCompoundDrawables(null, null, drawable, null);
        } else {
            mContentBg.setVisibility(View.GONE);
            Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.pic_arrow_down_icon);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            mTxtMiddleTitle.setCompoundDrawables(null, null, drawable, null);
        }
    }

    //获取我的红包或者股-钻石总数和总价值
    public void getRedPacketGuValue(final boolean refresh) {
        // Clearing and bumping the round together means any answer already in flight for the old
        // list fails the round check and is dropped.
        if (refresh) {mAdapter.clearList(); mListRound++;}
        final int round = mListRound;
        HashMap<String, String> params = new HashMap<>();
        // After repeated failures the page count can fall below 1. This clamps it so page 0 or
        // less is never requested.
        if (mCurrPage < 1) {mCurrPage = 1;}
        params.put("page", mCurrPage + "");
        params.put("type", "gethb");
        // Only view 0 sends isamount=1, and only view 0 can send paytype, and only when a filter
        // other than "-1" is chosen. View 1 sends just page and type.
        if (mTopFilterSelectedIndex == 0) {
            params.put("isamount", "1");
            if (!TextUtils.equals(mBottomFilterSelectedIndex, "-1")) {
                params.put("paytype", mBottomFilterSelectedIndex);
            }
        }
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params)
                .redPacketGuValue(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean response) {
                        // An answer from before the latest refresh is ignored, and it leaves
                        // mCurrPage untouched.
                        if (round != mListRound) {return;}
                        ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) response.response;
                        if (list != null && list.size() > 0) {
                            // If rows are already shown, this page is appended. Otherwise it is
                            // the first page, and the current view index goes with it to setList.
                            // The round check ensures that index is the one this request was sent
                            // for.
                            if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                                mAdapter.addList(list);
                            } else {
                                mAdapter.setList(list, mTopFilterSelectedIndex);
                            }
                            myRecyclerView.onLoadComplete();
                        } else {
                            // An empty page moves the counter back, so the last page is requested
                            // again on the next scroll.
                            mCurrPage--;
                            myRecyclerView.onLoadComplete();
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        // A failed page is undone the same way as an empty one. For example, if
                        // the first page fails, mCurrPage drops to 0 and the clamp above restores
                        // it to 1.
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onError(String error) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }
                });
    }

    //redPacketGuPrice获取单个钻石价格List
    public void redPacketGuPrice(final boolean refresh) {
        // Same round handling as getRedPacketGuValue. This request sends only the page number.
        if (refresh) {mAdapter.clearList(); mListRound++;}
        final int round = mListRound;
        HashMap<String, String> params = new HashMap<>();
        if (mCurrPage < 1) {mCurrPage = 1;}
        params.put("page", mCurrPage + "");
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params)
                .redPacketGuPrice(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) response.response;
                        if (list != null && list.size() > 0) {
                            if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                                mAdapter.addList(list);
                            } else {
                                // Only the first page sets the header. It shows the stocks_price
                                // of the first row as the single diamond price.
                                mTxtHeaderNum.setText("￥" + list.get(0).get("stocks_price"));
                                mAdapter.setList(list, mTopFilterSelectedIndex);
                            }
                            myRecyclerView.onLoadComplete();
                        } else {
                            mCurrPage--;
                            myRecyclerView.onLoadComplete();
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onError(String error) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }
                });
    }

    //获取我的发宝藏记录
    public void getSendRedPacketRecordList(final boolean refresh) {
        if (refresh) {mAdapter.clearList(); mListRound++;}
        final int round = mListRound;
        HashMap<String, String> params = new HashMap<>();
        if (mCurrPage < 1) {mCurrPage = 1;}
        params.put("page", mCurrPage + "");
        // Adds the login token from Global's serialized storage. The value is cast to String
        // before it goes into the parameters.
        params.put("token", (String)Global.readSerializeData(this, "com_dalnoren_xiaoqu_token"));
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params)
                .getSendRedPacketRecordList(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) response.response;
                        if (list != null && list.size() > 0) {
                            // Same choice between appending and first setList as in the other
                            // request methods.
                            if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                                mAdapter.addList(list);
                            } else {
                                mAdapter.setList(list, mTopFilterSelectedIndex);
                            }
                            myRecyclerView.onLoadComplete();
                        } else {
                            // An empty page undoes the load-more increment.
                            mCurrPage--;
                            myRecyclerView.onLoadComplete();
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onError(String error) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }
                });
    }

    //获取提现记录
    public void redPacketGuTiXian(final boolean refresh) {
        // Same flow as getSendRedPacketRecordList, including the token parameter, but it calls the
        // withdrawal record request.
        if (refresh) {mAdapter.clearList(); mListRound++;}
        final int round = mListRound;
        HashMap<String, String> params = new HashMap<>();
        if (mCurrPage < 1) {mCurrPage = 1;}
        params.put("page", mCurrPage + "");
        params.put("token", (String)Global.readSerializeData(this, "com_dalnoren_xiaoqu_token"));
        MyBasePresenter.getInstance(this).progressShow(false, "")
                .addRequestParams(params)
                .redPacketGuTiXian(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) response.response;
                        if (list != null && list.size() > 0) {
                            // Rows already present means this is a later page, so it is appended.
                            if (mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                                mAdapter.addList(list);
                            } else {
                                mAdapter.setList(list, mTopFilterSelectedIndex);
                            }
                            myRecyclerView.onLoadComplete();
                        } else {
                            // Empty or failed pages in this method roll back mCurrPage just as in
                            // the others.
                            mCurrPage--;
                            myRecyclerView.onLoadComplete();
                        }
                    }

                    @Override
                    public void onFailure(BaseDataBean response) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }

                    @Override
                    public void onError(String error) {
                        if (round != mListRound) {return;}
                        mCurrPage--;
                        myRecyclerView.onLoadComplete();
                    }
                });
    }

}
