/*
 * A map-marker view that shows a distance in meters, read from the shared user-info map when the
 * view is built.
 */
package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;

public class ShareMarker extends RelativeLayout {
    private View view;
    private Context context;
    private TextView mTxtDistance;
    public ShareMarker(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ShareMarker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ShareMarker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.view_share_marker, this);
        mTxtDistance = (TextView) view.findViewById(R.id.tv_share_marker_distance);
        // The text is set once at inflation. The "distance" value must be a String or null, and a
        // missing entry shows as "null" before the unit suffix.
        mTxtDistance.setText(Global.USERINFOMAP.get("distance") + "米");
    }
}
