/*
 * Top popup holding five filter options, of which exactly one is selected at a time; the first
 * option starts selected. Tapping an unselected option clears all five, highlights the tapped one
 * in white, and, if a listener is set, reports its index in mTitles and dismisses. Tapping the
 * current choice does nothing, and unlike the bottom filter no animation style is set.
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

public class RPGTopFilterPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context mContext;
    private View mView;

    private TextView mTxtTitle1;
    private TextView mTxtTitle2;
    private TextView mTxtTitle3;
    private TextView mTxtTitle4;
    private TextView mTxtTitle5;
    private TextView[] mTitles;
    private OnChoosedListener onChoosedListener;

    public RPGTopFilterPopupWindow(Context context) {
        super(context);
        mContext = context;
        mView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_rpg_top_filter, null);

        mTxtTitle1 = (TextView) mView.findViewById(R.id.tv_rpg_filter_1);
        mTxtTitle2 = (TextView) mView.findViewById(R.id.tv_rpg_filter_2);
        mTxtTitle3 = (TextView) mView.findViewById(R.id.tv_rpg_filter_3);
        mTxtTitle4 = (TextView) mView.findViewById(R.id.tv_rpg_filter_4);
        mTxtTitle5 = (TextView) mView.findViewById(R.id.tv_rpg_filter_5);
        // Positions follow this array, so the number in each id is one more than the reported
        // index: for example, tv_rpg_filter_3 reports 2.
        mTitles = new TextView[]{mTxtTitle1, mTxtTitle2, mTxtTitle3, mTxtTitle4, mTxtTitle5};

        mTxtTitle1.setSelected(true);
        mTxtTitle1.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        for (int i = 0; i < mTitles.length; i++) {
            final int index = i;
            mTitles[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A repeat tap on the current choice returns early, so the listener sees only
                    // real changes.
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
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);

    }

    /**
     * Resets all five options to unselected with the text_color_3 colour before one is highlighted
     * again.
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
