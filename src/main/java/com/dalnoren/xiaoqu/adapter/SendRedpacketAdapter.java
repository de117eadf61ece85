/*
 * Shows a grid of picture thumbnails for a send form, each with a delete badge. A row whose url is
 * the "defaultimage" marker shows a bundled picker image and no badge. Any other url is loaded
 * from the server base plus that path. Clicks on a row or on its badge go to the item and delete
 * listeners along with the bound position and view, and the list changes only if those listeners
 * change it. The thumbnail size is fixed once from the screen width in the constructor.
 */
package com.dalnoren.xiaoqu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;

import java.util.ArrayList;

public class SendRedpacketAdapter extends RecyclerView.Adapter<SendRedpacketAdapter.ViewHolder> {
    private Context mContext;

    private ArrayList<UploadAttachmentUtils.ImageAdapterMode> mList = new ArrayList<>();

    /**
     * Shared by every holder's thumbnail: a square whose side is Global.screenWidth minus
     * dipTopx(context, 90), split four ways. For example, a width of 1080 and a dipTopx result of
     * 270 give 810 / 4 = 202 px after integer division.
     */
    private RelativeLayout.LayoutParams mThumbLayoutParams;

    public SendRedpacketAdapter(Context context) {
        mContext = context;

        mThumbLayoutParams = new RelativeLayout.LayoutParams((Global.screenWidth-Global.dipTopx(mContext, 90))/4,
                (Global.screenWidth-Global.dipTopx(mContext, 90))/4);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView mImageThumb;
        ImageView mImageDelete;

        public ViewHolder(View _view) {
            super(_view);
            view = _view;
            mImageThumb = view.findViewById(R.id.image_thumb);
            mImageDelete = view.findViewById(R.id.image_delete);

            mImageThumb.setLayoutParams(mThumbLayoutParams);
        }
    }

    /**
     * Lists are held by reference; addItem and addList change that same object and then redraw.
     */
    public void setList(ArrayList<UploadAttachmentUtils.ImageAdapterMode> list) { this.mList = list; this.notifyDataSetChanged();}

    public void addList(ArrayList<UploadAttachmentUtils.ImageAdapterMode> list) { if(this.mList!=null) this.mList.addAll(list); this.notifyDataSetChanged();}

    public void addItem(UploadAttachmentUtils.ImageAdapterMode item) { if(this.mList!=null) this.mList.add(item); this.notifyDataSetChanged();}

    public void clearList() { if(this.mList!=null) {this.mList.clear(); this.notifyDataSetChanged();}}

    public ArrayList<UploadAttachmentUtils.ImageAdapterMode> getmList() { return this.mList; }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.a_send_redpacket_pic_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        String pathTemp = mList.get(position).url;
        // FIT_CENTER applies only when the marker sits at position 0; a marker anywhere else still
        // gets CENTER_CROP, as do all real pictures.
        if(position==0 && "defaultimage".equals(pathTemp)) {
            viewHolder.mImageThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            viewHolder.mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The marker row loads a bundled resource and hides the badge, so it offers no delete.
        if("defaultimage".equals(pathTemp)) {
            GlideApp.with(mContext).load(R.mipmap.pic_send_redpacket_pic)
                    .placeholder(R.mipmap.pic_default_small_icon).error(R.mipmap.pic_default_small_icon).into(viewHolder.mImageThumb);

            viewHolder.mImageDelete.setVisibility(View.GONE);
        }
        else {
            // The base comes from the "xiaoqu.server" system property, falling back to the
            // built-in default when the property is unset; the row url is appended as is, with no
            // separator added.
            GlideApp.with(mContext).load(System.getProperty("xiaoqu.server", "http://app-server.example/") + mList.get(position).url)
                    .placeholder(R.mipmap.pic_default_small_icon).error(R.mipmap.pic_default_small_icon).into(viewHolder.mImageThumb);

            // Badge visibility is set in both branches because views are recycled.
            viewHolder.mImageDelete.setVisibility(View.VISIBLE);
        }

        // The tag lets a listener read the row's item from the clicked view.
        viewHolder.view.setTag(mList.get(position));
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured when the row was bound.
                onItemClick(position, v);
            }
        });

        viewHolder.mImageDelete.setTag(mList.get(position));
        viewHolder.mImageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter removes nothing itself; the list changes only if the listener
                // changes it.
                onDeleteClick(position, v);
            }
        });
    }

    public interface OnItemClickListener
    {
        void onItemClick(int position, View view);
    }
    /**
     * Both listeners are optional, and a click with no listener set does nothing.
     */
    private OnItemClickListener onitemclicklistener;
    public void setOnItemClickListener(OnItemClickListener onitemclicklistener)
    {
        this.onitemclicklistener=onitemclicklistener;
    }
    private void onItemClick(int position, View view){
        if (onitemclicklistener != null) {
            onitemclicklistener.onItemClick(position, view);
        }
    }

    public interface OnDeleteClickListener
    {
        void onDeleteClick(int position, View view);
    }
    private OnDeleteClickListener ondeleteclicklistener;
    public void setOnDeleteClickListener(OnDeleteClickListener ondeleteclicklistener)
    {
        this.ondeleteclicklistener=ondeleteclicklistener;
    }
    private void onDeleteClick(int position, View view){
        if (ondeleteclicklistener != null) {
            ondeleteclicklistener.onDeleteClick(position, view);
        }
    }
}
