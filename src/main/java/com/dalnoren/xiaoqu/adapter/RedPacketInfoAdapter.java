/*
 * Shows entries that each carry an avatar URL, a nickname, content text and a ready-made date
 * string, all read from one map per row. The avatar size is computed once from the screen width in
 * the constructor and applied to each view holder as it is created. Images load through Glide,
 * rounded, with the launcher icon shown while loading or on error.
 */
package com.dalnoren.xiaoqu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.utils.GlideRoundTransform;

import java.util.ArrayList;
import java.util.Map;

public class RedPacketInfoAdapter extends RecyclerView.Adapter<RedPacketInfoAdapter.ViewHolder> {
    private Context mContext;

    private ArrayList<Map<String, String>> mList = new ArrayList<>();

    /**
     * One params object is shared by every holder's avatar, so all avatars are the same square,
     * one tenth of Global.screenWidth: 108 px for a width of 1080. Global.screenWidth must be set
     * before construction, because the size is fixed here.
     */
    private RelativeLayout.LayoutParams mAvatar_lp;

    public RedPacketInfoAdapter(Context context) {
        mContext = context;

        mAvatar_lp = new RelativeLayout.LayoutParams(Global.screenWidth / 10, Global.screenWidth / 10);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView mImageAvatar;
        TextView mTxtName;
        TextView mTxtTime;
        TextView mTxtContent;

        public ViewHolder(View _view) {
            super(_view);
            view = _view;
            mImageAvatar = view.findViewById(R.id.image_redpacket_info_item_avatar);
            mTxtName = view.findViewById(R.id.tv_redpacket_info_item_name);
            mTxtTime = view.findViewById(R.id.tv_redpacket_info_item_time);
            mTxtContent = view.findViewById(R.id.tv_redpacket_info_item_content);

            // Replaces whatever size and layout rules the inflated layout gave the avatar.
            mImageAvatar.setLayoutParams(mAvatar_lp);
        }
    }

    public void setList(ArrayList<Map<String, String>> list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    public void addList(ArrayList<Map<String, String>> list) {
        if(this.mList != null) {
            this.mList.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    public ArrayList<Map<String, String>> getList() {
        return this.mList;
    }

    public void clearList() {
        if(this.mList != null) {
            this.mList.clear();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.a_redpacket_info_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Map<String, String> itemData = mList.get(position);

        // Loading into the reused view replaces any pending Glide load for the view's previous
        // row, so fast scrolling does not leave another row's avatar in place.
        GlideApp.with(mContext).load(itemData.get("avatar"))
                .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                .transform(new GlideRoundTransform(mContext, 5))
                .into(viewHolder.mImageAvatar);

        viewHolder.mTxtName.setText(itemData.get("nickname"));

        viewHolder.mTxtContent.setText(itemData.get("content"));

        // Shown exactly as received; no date parsing happens here.
        String ds = itemData.get("adddate");
        viewHolder.mTxtTime.setText(ds);
    }
}
