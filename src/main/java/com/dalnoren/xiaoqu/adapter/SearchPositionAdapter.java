/*
 * Lists place-search results as title and address rows and keeps a single selection, marked by a
 * tick image. The selection is held twice: in currSelectPosition for callers through
 * getCurrSelectIndex, and in mCurrSelectMap, which maps each position to a flag, for binding.
 * setList selects row 0. A row click moves the tick, redraws, and then passes the row view, tagged
 * with its result, to the item listener.
 */
package com.dalnoren.xiaoqu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.tencent.lbssearch.object.result.SearchResultObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchPositionAdapter extends RecyclerView.Adapter<SearchPositionAdapter.ViewHolder> {
    private Context mContext;

    private List<SearchResultObject.SearchResultData> mList = new ArrayList<>();
    /**
     * Keyed by row position, not by result, so the flags stay with positions when the list
     * contents change.
     */
    private HashMap<Integer, Boolean> mCurrSelectMap = new HashMap<>();
    /**
     * Starts at 0 and changes only through setList and row clicks.
     */
    private int currSelectPosition = 0;

    public SearchPositionAdapter(Context context) {
        mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView mTxtTitle;
        TextView mTxtDetail;
        ImageView mImageSelect;

        public ViewHolder(View _view) {
            super(_view);
            view = _view;
            mTxtTitle = view.findViewById(R.id.tv_location_address_item_title);
            mTxtDetail = view.findViewById(R.id.tv_location_address_item_detail);
            mImageSelect = view.findViewById(R.id.image_location_address_item_select);
        }
    }

    public void setList(List<SearchResultObject.SearchResultData> list) {
        this.mList = list;

        // Resets every row to unselected and ticks row 0. An empty or null list leaves stale
        // entries.
        if(mList != null && mList.size()>0) {
            currSelectPosition = 0;
            for(int i=0;i<mList.size();i++) {
                mCurrSelectMap.put(i, false);
            }
            mCurrSelectMap.put(0, true);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Appended rows get no map entry, so they show as unselected; the same holds for addItem.
     */
    public void addList(ArrayList<SearchResultObject.SearchResultData> list) {
        if(this.mList != null) {
            this.mList.addAll(list);
        }
        this.notifyDataSetChanged();
    }

    public void addItem(SearchResultObject.SearchResultData data) {
        if(this.mList != null) {
            this.mList.add(data);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Leaves the selection map and the selected index as they were.
     */
    public void clearList() {
        if(this.mList != null) {
            this.mList.clear();
            this.notifyDataSetChanged();
        }
    }

    public List<SearchResultObject.SearchResultData> getmList() {
        return mList;
    }

    public int getCurrSelectIndex() {
        return currSelectPosition;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.a_location_address_item, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        String title = mList.get(position).title;
        viewHolder.mTxtTitle.setText(title);

        String addr = mList.get(position).address;
        viewHolder.mTxtDetail.setText(addr);

        // Comparing with Boolean.TRUE treats a position that has no entry as unselected, instead
        // of failing to unbox a null.
        if(Boolean.TRUE.equals(mCurrSelectMap.get(position))) {
            viewHolder.mImageSelect.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the tick's space in the layout, so the row's size does not change
            // with selection.
            viewHolder.mImageSelect.setVisibility(View.INVISIBLE);
        }

        // The tag lets the listener, which receives only the view, read the clicked result.
        viewHolder.view.setTag(mList.get(position));
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old tick before setting the new one; clicking the row already
                // selected sets it false and then true, so it stays selected.
                mCurrSelectMap.put(currSelectPosition, false);
                currSelectPosition = position;
                mCurrSelectMap.put(currSelectPosition, true);
                // Redraws every row, since both the old row and the new row change.
                notifyDataSetChanged();

                // Runs after the selection update, so getCurrSelectIndex already returns the
                // clicked position inside the listener.
                onItemClick(v);
            }
        });
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view);
    }
    /**
     * Optional; with no listener set, a click only moves the selection.
     */
    private OnItemClickListener onitemclicklistener;
    public void setOnItemClickListener(OnItemClickListener onitemclicklistener)
    {
        this.onitemclicklistener=onitemclicklistener;
    }
    private void onItemClick(View view){
        if (onitemclicklistener != null) {
            onitemclicklistener.onItemClick(view);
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
