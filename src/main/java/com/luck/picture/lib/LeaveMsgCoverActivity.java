/*
 * Shows a list of LocalMedia, passed in the launching Intent's "data" extra, in a three-column
 * grid and lets the user long-press and drag items to reorder them. The drag callback reorders the
 * adapter's list in place and sets a flag. The touch listener then rebinds the whole grid when the
 * finger lifts after a drag. Tapping next returns the adapter's list as the "data" result with
 * RESULT_OK, while the back image finishes without setting a result.
 */
package com.luck.picture.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.adapter.ChooseCoverAdapter;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.Collections;

public class LeaveMsgCoverActivity extends PictureBaseActivity {
    private ArrayList<LocalMedia> imagesList = new ArrayList<>();
    private ChooseCoverAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageView mImageBack;
    /**
     * Set by onMove and cleared on ACTION_UP, so a full rebind happens only after a drag actually
     * moved an item.
     */
    private boolean isDraging = false;
    private TextView mTxtNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_cover);

        // The adapter keeps this same list reference, so reordering through the adapter changes
        // this list too.
        imagesList = (ArrayList<LocalMedia>) getIntent().getSerializableExtra("data");

        mImageBack = (ImageView) findViewById(R.id.image_leave_msg_cover_back);
        mTxtNext = (TextView) findViewById(R.id.tv_leave_msg_cover_next);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_choose_cover);

        mAdapter = new ChooseCoverAdapter(this);
        // The column count of 3 must match the divisor used in onMove to decide whether two
        // positions are in the same row.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setList(imagesList);

        mImageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTxtNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("data", mAdapter.getList());
                LeaveMsgCoverActivity.this.setResult(RESULT_OK, intent);
                LeaveMsgCoverActivity.this.finish();
            }
        });

        // Returning false leaves the event to the RecyclerView and its ItemTouchHelper. On
        // ACTION_UP after a drag, every cell is rebound so its click handlers capture the new
        // position.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.e("抬起手", "抬起来");
                    if (isDraging) {
                        mAdapter.notifyDataSetChanged();
                    }
                    isDraging = false;
                }
                return false;
            }
        });

        // helper is a field built with the activity object, and it is attached only after the
        // layout manager and adapter are set.
        helper.attachToRecyclerView(mRecyclerView);
    }

    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed in all four directions for a grid; swipe flags are 0, so no
            // swipe ever reaches onSwiped.
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            Log.e("拖动排序", fromPosition + "  ***  " + toPosition);

            // Only the two items are exchanged here, while notifyItemMoved animates a move; the
            // two agree only when the positions are next to each other.
            Collections.swap(mAdapter.getList(), fromPosition, toPosition);
            mAdapter.notifyItemMoved(fromPosition, toPosition);

            // Across rows, the extra swaps shift the items in between by one, so the list ends up
            // as a move. For example, moving from 5 to 2 on a0..a5: the first swap gives a0 a1 a5
            // a3 a4 a2, then swaps (5,4) and (4,3) give a0 a1 a5 a2 a3 a4.
            if (fromPosition / 3 != toPosition / 3) {
                //说明是行交换，需要做弥补
                int num = Math.abs(fromPosition - toPosition);
                if (fromPosition > toPosition) {//向前移动
                    for (int i = 0; i < num - 1; i++) {
                        ArrayList<LocalMedia> list = mAdapter.getList();
                        Collections.swap(list, fromPosition - i, fromPosition - i - 1);
                        Log.e("拖动排序", fromPosition - i + "  ***  " + (fromPosition - i - 1));
                    }
                } else if (fromPosition < toPosition) {//向后移动
                    for (int i = 0; i < num - 1; i++) {
                        ArrayList<LocalMedia> list = mAdapter.getList();
                        Collections.swap(list, fromPosition + i, fromPosition + i + 1);
                        Log.e("拖动排序", fromPosition + i + "  ***  " + (fromPosition + i + 1));
                    }
                }
            }
            isDraging = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    });
}
