/*
 * Bottom popup holding eight filter options, of which exactly one is selected at a time; the
 * option with id tv_rpg_bottom_filter_6 starts selected. Tapping an unselected option clears every
 * option, selects the tapped one in white, and, if a listener is set, reports the option's
 * position in mTitles and dismisses. Tapping the already selected option does nothing.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;

public class RPGBottomFilterPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View mView;

    private TextView mTxtTitle1;
    private TextView mTxtTitle2;
    private TextView mTxtTitle3;
    private TextView mTxtTitle4;
    private TextView mTxtTitle5;
    private TextView mTxtTitle8;
    private TextView mTxtTitle9;
    private TextView mTxtTitle6;
    private TextView[] mTitles;
    private OnChoosedListener onChoosedListener;

    public RPGBottomFilterPopupWindow(Context context) {
        super(context);
        mContext = context;
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_rpg_bottom_filter, null);

        mTxtTitle1 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_1);
        mTxtTitle2 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_2);
        mTxtTitle3 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_3);
        mTxtTitle4 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_4);
        mTxtTitle5 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_5);
        mTxtTitle8 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_8);
        mTxtTitle9 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_9);
        mTxtTitle6 = (TextView) mView.findViewById(R.id.tv_rpg_bottom_filter_6);
        // The reported position is the order in this array, not the number in the view id: for
        // example, tapping tv_rpg_bottom_filter_8 reports 5, and tapping tv_rpg_bottom_filter_6
        // reports 7.
        mTitles = new TextView[]{mTxtTitle1, mTxtTitle2, mTxtTitle3, mTxtTitle4, mTxtTitle5, mTxtTitle8, mTxtTitle9, mTxtTitle6};

        // The starting selection is set here by hand, so it stays consistent with the
        // white-text-for-selected rule that resetAllState and the click handler keep.
        mTxtTitle6.setSelected(true);
        mTxtTitle6.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        for (int i = 0; i < mTitles.length; i++) {
            final int index = i;
            mTitles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A repeat tap on the current choice returns early, so the listener never
                    // receives the same position twice in a row.
                    if (mTitles[index].isSelected()) {
                        return;
                    }
                    resetAllState();
                    mTitles[index].setSelected(true);
                    mTitles[index].setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    // Without a listener, the highlight still moves but the popup stays open.
                    if (null != onChoosedListener) {
                        onChoosedListener.OnChoosed(index);
                        dismiss();
                    }
                }
            });
        }


        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.PopupWindowAnim);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);

    }

    /**
     * Returns every option to unselected with the text_color_3 colour before a single option is
     * highlighted again.
     */
    private void resetAllState() {
        for (int i = 0; i < mTitles.length; i++) {
            mTitles[i].setSelected(false);
            mTitles[i].setTextColor(ContextCompat.getColor(mContext, R.color.text_color_3));
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void setOnChoosedListener(OnChoosedListener onChoosedListener) {
        this.onChoosedListener = onChoosedListener;
    }

    public interface OnChoosedListener {
        void OnChoosed(int position);
    }

}
