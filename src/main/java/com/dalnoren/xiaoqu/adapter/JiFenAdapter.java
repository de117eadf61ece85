/*
 * Shows record rows, each a map of strings, as a text line plus a fetch label, and lets the user
 * claim a row that is not yet claimed. onBindViewHolder picks the label from the row's "status". A
 * value of "0" makes the label clickable and wires it to fetchJifen, and any other value shows the
 * claimed text with clicking turned off. fetchJifen sends the row's "id" through the shared
 * presenter. On success it sets that row's "status" to "1" and redraws, so the next bind shows the
 * row as claimed. The list is held by reference, so setList, addList and clearList act on the
 * caller's own list object.
 */
package com.dalnoren.xiaoqu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JiFenAdapter extends RecyclerView.Adapter<JiFenAdapter.ViewHolder> {
    private Context mContext;

    /**
     * Starts empty so getItemCount works before setList is called; setList expects a non-null
     * list, since getItemCount reads its size.
     */
    private ArrayList<Map<String, String>> mList = new ArrayList<>();

    public JiFenAdapter(Context context) {
        mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView mTxtRecord;
        TextView mTxtFetch;


        public ViewHolder(View _view) {
            super(_view);
            view = _view;
            mTxtRecord = view.findViewById(R.id.tv_jifen_data_item_record);
            mTxtFetch = view.findViewById(R.id.tv_jifen_data_item_fetch);
        }
    }

    public void setList(ArrayList<Map<String, String>> list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    /**
     * Appends in place and redraws; when no list is held it only redraws.
     */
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
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.a_jifen_data_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Map<String, String> itemData = mList.get(position);
        // The fields are joined with no separators, and a missing key renders as "null":
        // createtime "t" and nums "5" give t, then the fixed label text, then 5.
        String record = itemData.get("createtime") + "分红" + itemData.get("nums");
        viewHolder.mTxtRecord.setText(record);
        if("0".equals(itemData.get("status"))) {
            viewHolder.mTxtFetch.setText("领取");
            viewHolder.mTxtFetch.setClickable(true);
            viewHolder.mTxtFetch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchJifen(position, itemData.get("id"));
                }
            });
        }
        else {
            viewHolder.mTxtFetch.setText("已领取");
            viewHolder.mTxtFetch.setClickable(false);
        }
    }

    public void fetchJifen(final int position, final String recordid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", recordid);

        // The reply marks the row by its record id, not by the position it had when the request
        // started, so a list refreshed, replaced or cleared before the reply marks no other row.
        MyBasePresenter.getInstance(mContext).progressShow(false, "").addRequestParams(params).fetchJifen(new BaseListener() {
            @Override
            public void onSuccess(BaseDataBean data) {
                // Every row carrying the id is updated, so duplicate ids all become status "1"; a
                // null id matches no row.
                for (Map<String, String> row : mList) {
                    if (recordid != null && recordid.equals(row.get("id"))) {row.put("status", "1");}
                }
                notifyDataSetChanged();
            }

            // Failure and error leave the list and labels as they were, so the row keeps status
            // "0" and can be claimed again.
            @Override
            public void onFailure(BaseDataBean data) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }
}
