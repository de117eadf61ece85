/*
 * Binds LocalMedia items to square grid cells, each a third of the screen width, and loads each
 * thumbnail through Glide from the cut, compressed or original path. Each cell has a cover
 * overlay. Tapping the thumbnail at one of the first nine positions sets the item's isChooseCover
 * flag and shows the overlay, and tapping the overlay clears it. The list is held by reference, so
 * its order and flags are shared with whoever passed it in.
 */
package com.luck.picture.lib.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DateUtils;
import com.luck.picture.lib.tools.StringUtils;

import java.util.ArrayList;

public class ChooseCoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    /**
     * mImage_lp is a single LayoutParams instance given to both images in every holder; mRoot_lp
     * is not assigned here.
     */
    private RelativeLayout.LayoutParams mImage_lp, mRoot_lp;
    private ArrayList<LocalMedia> mList = new ArrayList<>();
    private int screenWidth = 0;

    public ChooseCoverAdapter(Context context) {
        super();
        this.context = context;
        // The context must be an Activity, because getScreenWH casts it to read the window's
        // display.
        getScreenWH(context);
        // For example, a 1080 px wide screen gives 360 x 360 px cells; integer division drops any
        // remainder.
        int width = (screenWidth) / 3;
        mImage_lp = new RelativeLayout.LayoutParams(width, width);
    }

    public void setList(ArrayList<LocalMedia> mList) {
        // Stores the caller's list itself, not a copy, and it may be null, which getItemCount
        // treats as empty.
        this.mList = mList;
        notifyDataSetChanged();
    }

    public void addList(ArrayList<LocalMedia> list) {
        this.mList.addAll(list);
        notifyDataSetChanged();
    }

    public void clearList() {
        // When the list is null or empty there is nothing to clear, so no redraw is requested.
        if (this.mList == null || this.mList.size() <= 0) {
            return;
        }
        this.mList.clear();
        notifyDataSetChanged();
    }

    public ArrayList<LocalMedia> getList() {
        return mList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.a_choose_cover_item, parent, false);
        return new RecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RecyclerViewHolder) {
            /* 将数据和界面绑定*/
            final RecyclerViewHolder myViewHolder = (RecyclerViewHolder) holder;
            final LocalMedia imageItem = mList.get(position);
            String path;
            // A cut-only item shows its cut path, any compressed item (cut or not) shows the
            // compressed path, and everything else shows the original path.
            if (imageItem.isCut() && !imageItem.isCompressed()) {
                // 裁剪过
                path = imageItem.getCutPath();
            } else if (imageItem.isCompressed()
                    || (imageItem.isCut() && imageItem.isCompressed())) {
                // 压缩过,或者裁剪同时压缩过以最终压缩过图片为准
                path = imageItem.getCompressPath();
            } else {
                // 原图
                path = imageItem.getPath();
            }
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            options.centerCrop();
            options.placeholder(R.drawable.image_placeholder);
            Glide.with(context)
                    .asBitmap()
                    .load(path)
                    .apply(options)
                    .transition(new BitmapTransitionOptions().crossFade(500))
                    .into(myViewHolder.mImageThumb);

            // When isPictureType returns 2, the duration label is shown with the video_icon
            // drawable and the text from DateUtils.timeParse. Every other type hides the label,
            // which also resets recycled cells.
            if (PictureMimeType.isPictureType(imageItem.getPictureType()) == 2) {
                myViewHolder.mTxtDuration.setVisibility(View.VISIBLE);
                long duration = imageItem.getDuration();
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.video_icon);
                StringUtils.modifyTextViewDrawable(myViewHolder.mTxtDuration, drawable, 0);
                myViewHolder.mTxtDuration.setText(DateUtils.timeParse(duration));
            } else {
                myViewHolder.mTxtDuration.setVisibility(View.GONE);
            }

            // Set on every bind because holders are recycled and may still show a previous item's
            // overlay.
            myViewHolder.mImageCover.setVisibility(imageItem.isChooseCover ? View.VISIBLE : View.GONE);
            myViewHolder.mImageThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured when the cell is bound, so it is only current after a
                    // rebind. Positions 9 and above get a toast and are not marked, and marking
                    // one item does not clear the flag on others.
                    if (position >= 9) {
                        Toast.makeText(context.getApplicationContext(), "封面只能设置前9张，拖动可以排序", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    myViewHolder.mImageCover.setVisibility(View.VISIBLE);
                    imageItem.isChooseCover = true;
                }
            });
            myViewHolder.mImageCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myViewHolder.mImageCover.setVisibility(View.GONE);
                    imageItem.isChooseCover = false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageThumb, mImageCover, mImageVideo;
        private TextView mTxtDuration;
        private RelativeLayout mRelativeRoot;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            /* 根据ID查找布局控件 */
            mImageThumb = (ImageView) itemView.findViewById(R.id.image_chose_cover_content);
            mImageCover = (ImageView) itemView.findViewById(R.id.image_choose_cover_cover);
            mImageVideo = (ImageView) itemView.findViewById(R.id.image_choose_cover_video_play);
            mTxtDuration = (TextView) itemView.findViewById(R.id.tv_choose_cover_duration);

            /* 设置布局大小 */
            mImageThumb.setLayoutParams(mImage_lp);
            mImageCover.setLayoutParams(mImage_lp);
        }
    }

    /** Item点击接口 */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void ItemClick(int position);
    }

    /**
     * 获取屏幕宽度
     */
    public void getScreenWH(Context context) {
        // Fills screenWidth with the default display's width in pixels; the cast throws
        // ClassCastException for a non-Activity context.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    /**
     * dip 转 pix
     */
    public int dipTopx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        int px = (int) (dp * scale + 0.5f);
        return px;

    }
}
