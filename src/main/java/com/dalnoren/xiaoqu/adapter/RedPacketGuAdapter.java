/*
 * Lists money records whose layout depends on a type code that is set together with the list. Each
 * row shows a time from "createtime", an optional title from "description", and an amount read
 * from a key chosen by the type. The amount turns blue when its text contains "+". Only setList
 * changes the type, so rows appended with addList are drawn with the type from the last setList
 * call.
 */
package com.dalnoren.xiaoqu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.utils.DateTime;

import java.util.ArrayList;
import java.util.Map;

public class RedPacketGuAdapter extends RecyclerView.Adapter<RedPacketGuAdapter.ViewHolder> {
    private Context mContext;

    private ArrayList<Map<String, String>> mList = new ArrayList<>();

    /**
     * Chooses the row layout: 0 and 1 show the title, while 2 to 4 hide it, and each code reads
     * the amount from its own key.
     */
    private int type = 0;

    public RedPacketGuAdapter(Context context) {
        mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView mTxtTitle;
        TextView mTxtTime;
        TextView mTxtPrice;


        public ViewHolder(View _view) {
            super(_view);
            view = _view;
            mTxtTitle = view.findViewById(R.id.tv_rpg_item_title);
            mTxtTime = view.findViewById(R.id.tv_rpg_item_time);
            mTxtPrice = view.findViewById(R.id.tv_rpg_item_price);
        }
    }

    public void setList(ArrayList<Map<String, String>> list, int type) {
        this.mList = list;
        this.type = type;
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
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.a_rpg_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Map<String, String> itemData = mList.get(position);

        try {
            // "createtime" is in seconds and is passed on in milliseconds, so "1500" becomes
            // 1500000.
            String timestr = DateTime.getDateFormated("yyyy-MM-dd HH:mm:ss",
                    (Long.parseLong(itemData.get("createtime")) * 1000));
            viewHolder.mTxtTime.setText(timestr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            viewHolder.mTxtTime.setText("");
        }

        // Built by string concatenation, so a missing key becomes the text "null".
        String strPrice = "";
        if(type==0) {
            viewHolder.mTxtTitle.setVisibility(View.VISIBLE);
            viewHolder.mTxtTitle.setText(itemData.get("description"));
            // Only type 0 reads the plural key "amounts"; types 1 and 3 read "amount".
            strPrice += itemData.get("amounts");
            viewHolder.mTxtPrice.setText(strPrice);
        }
        else if(type==1) {
            viewHolder.mTxtTitle.setVisibility(View.VISIBLE);
            viewHolder.mTxtTitle.setText(itemData.get("description"));
            strPrice += itemData.get("amount");
            viewHolder.mTxtPrice.setText(strPrice);
        }
        else if(type==2) {
            viewHolder.mTxtTitle.setVisibility(View.GONE);
            strPrice += itemData.get("stocks_price");
            viewHolder.mTxtPrice.setText(strPrice);
        }
        else if(type==3) {
            viewHolder.mTxtTitle.setVisibility(View.GONE);
            strPrice += itemData.get("amount");
            viewHolder.mTxtPrice.setText(strPrice);
        }
        else if(type==4) {
            viewHolder.mTxtTitle.setVisibility(View.GONE);
            strPrice += itemData.get("price");
            viewHolder.mTxtPrice.setText(strPrice);
        }

        // The colour is set on every bind because rows are reused. For example, "+12.50" is blue,
        // while "-12.50" or an empty string gets text_color_1. A type outside 0 to 4 sets neither
        // title nor price, so a reused row keeps its earlier text while its colour is still reset
        // here.
        if(strPrice.contains("+")) {
            viewHolder.mTxtPrice.setTextColor(ContextCompat.getColor(mContext, R.color.text_color_blue));
        }
        else {
            viewHolder.mTxtPrice.setTextColor(ContextCompat.getColor(mContext, R.color.text_color_1));
        }
    }
}
