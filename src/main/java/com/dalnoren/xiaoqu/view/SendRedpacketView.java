/*
 * A compose form for a red packet: a description, a total amount, a packet count, up to nine
 * pictures, a location range and an optional password. Picked images are uploaded first, and their
 * returned URLs fill the grid adapter, with a fixed "+" placeholder entry kept at the front.
 * Pressing send checks the text fields and joins the uploaded URLs. It then asks for a pay method,
 * posts the packet, and passes the order fields the server returns to AliPayUtils or
 * OpenWXPayUtils. The Context must be an Activity, because it is cast for the picker, the position
 * search, and finish() after payment.
 */
package com.dalnoren.xiaoqu.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.activity.SearchPositionActivity;
import com.dalnoren.xiaoqu.adapter.SendRedpacketAdapter;
import com.dalnoren.xiaoqu.alipay.AliPayUtils;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.IAttachmentUploadListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;
import com.dalnoren.xiaoqu.utils.OpenWXPayUtils;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.jessyan.progressmanager.ProgressListener;
import me.jessyan.progressmanager.ProgressManager;
import me.jessyan.progressmanager.body.ProgressInfo;

/**
 * 发送红包页面
 */
public class SendRedpacketView extends RelativeLayout implements View.OnClickListener {

    /**
     * Sentinel url that marks the "+" tile. Taps and the send loop tell it apart from real uploads
     * by comparing against this value.
     */
    public final static String defaultImage = "defaultimage";
    private CheckBox mCheck;
    private String mTitle;
    private String mTotalPrice;
    private String mRedpacketNum;
    /**
     * Range code sent to the server. setLocationData replaces it, and only "0", "1" and "3" change
     * the visible label.
     */
    private String mRange = "1";
    private TextView mTxtPosition;
    /**
     * Local file paths waiting for upload. They pile up in selectPicCallback and are cleared by
     * each upload callback.
     */
    private ArrayList<String> mSelectPicList = new ArrayList<>();
    private String mUploadImage;
    private TextView mTxtSelectAddress;
    private TextView mTxtPreview;
    private TextView mTxtSendRedpacket;
    private RelativeLayout mRelativeSendPosition;
    private EditText mEditContent;
    private EditText mEditPrice;
    private EditText mEditNum;

    private SendRedpacketAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private UploadAttachmentUtils.ImageAdapterMode mDefaultAddImageByAdapter;// 默认的添加图片项
    private ArrayList<UploadAttachmentUtils.ImageAdapterMode> mSelectUploadList = new ArrayList<>();// 选中之后上传的图片集合

    private ProgressDialog mUploadProgress;


    private View mView;
    private Context mContext;
    /**
     * Zero hides the preview button. The value is also sent as typeid plus one, so 0 becomes
     * typeid 1.
     */
    private int mCurrSendType = 0;
    private String mAddress;
    /**
     * Holds only the most recent picker result, because selectPicCallback replaces it on every
     * return.
     */
    private ArrayList<LocalMedia> mReturnList = new ArrayList<>();
    /**
     * Stored as float and sent as decimal text. They stay 0 when Global.LATLNG is null at
     * construction.
     */
    private float mCurrSelectLat;
    private float mCurrSelectLng;
    private OpenWXPayUtils mWXPayUtils;
    /**
     * The chosen index maps to the payment code: index 0 sends 1 and index 1 sends 2.
     */
    private String[] payTypes = {"支付宝支付", "微信支付"};
    /**
     * Null or empty means no password parameter is sent.
     */
    private String mPwd;
    private PwdPopupWindow pwdPopupWindow;
    private FrameLayout mFrameRoot;

    public SendRedpacketView(Context context) {
        super(context);
    }

    /**
     * The constructor meant for code use. The address and coordinates are copied from Global once
     * here, and setLocationData can later override them.
     */
    public SendRedpacketView(Context context, int sendType) {
        super(context);
        this.mContext = context;
        this.mCurrSendType = sendType;

        // The adapter must exist before initView, which wires its listeners and list.
        mAdapter = new SendRedpacketAdapter(mContext);
        //地址
        this.mAddress = Global.locationAddress;
        //默认的经纬度
        if (Global.LATLNG != null) {
            mCurrSelectLat = (float) Global.LATLNG.latitude;
            mCurrSelectLng = (float) Global.LATLNG.longitude;
        }
        // initView reads mAddress and mCurrSendType, so it runs after they are assigned.
        initView();
    }

    /**
     * The inflation path for layouts: the send type stays 0 and the address stays null, so the
     * address label starts empty.
     */
    public SendRedpacketView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        mAdapter = new SendRedpacketAdapter(mContext);
        initView();
    }

    /**
     * Inflates into this view, binds the widgets, sets up a four-column picture grid seeded with
     * the "+" entry, and registers the click, delete, upload-progress and password listeners.
     */
    private void initView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.view_send_redpacket, this);
        mFrameRoot = (FrameLayout) mView.findViewById(R.id.frame_send_rp_root);
        mEditContent = (EditText) mView.findViewById(R.id.edit_send_redpacket_content);
        mEditPrice = (EditText) mView.findViewById(R.id.edit_send_redpacket_price);
        mEditNum = (EditText) mView.findViewById(R.id.edit_send_redpacket_num);
        mRelativeSendPosition = (RelativeLayout) mView.findViewById(R.id.relative_send_redpacket_position);
        mTxtPreview = (TextView) mView.findViewById(R.id.tv_send_redpacket_preview);
        mTxtPosition = (TextView) mView.findViewById(R.id.tv_send_redpacket_position);
        mTxtSendRedpacket = (TextView) mView.findViewById(R.id.tv_send_redpacket);
        mTxtSelectAddress = (TextView) mView.findViewById(R.id.tv_send_redpacket_position_content);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recycler_send_redpacket_pic);
        mCheck = (CheckBox) mView.findViewById(R.id.check_send_redpacket_addpwd);

        // 九宫图片显示
        GridLayoutManager manager = new GridLayoutManager(mContext, 4);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new DividerGridItemDecoration(mContext));
        mTxtSelectAddress.setText(mAddress);
        // Type 0 hides the preview entry, but the click listener is still attached below.
        if (mCurrSendType == 0) {
            mTxtPreview.setVisibility(GONE);
        }
        mTxtPreview.setOnClickListener(this);
        mRelativeSendPosition.setOnClickListener(this);
        mTxtSendRedpacket.setOnClickListener(this);


        mAdapter.setOnItemClickListener(new SendRedpacketAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                final String imageUrl = ((UploadAttachmentUtils.ImageAdapterMode) view.getTag()).url;
                if (defaultImage.equals(imageUrl)) {//点击 +
                    // The list size counts the placeholder, so the remaining room is 9 minus the
                    // image count. For example, 3 images plus "+" is size 4, which gives 9 − 4 + 1
                    // = 6 more.
                    openGallery(9 - mSelectUploadList.size() + 1);
                }
            }
        });

        mAdapter.setOnDeleteClickListener(new SendRedpacketAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position, View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle(getResources().getString(R.string.remind));
                builder.setMessage(getResources().getString(R.string.delete_tip));
                builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter stores each item's ImageAdapterMode as the view tag, so the
                        // tapped entry comes from the view, not from the position.
                        UploadAttachmentUtils.ImageAdapterMode imageAdapterMode = (UploadAttachmentUtils.ImageAdapterMode) view.getTag();
                        // Finds the picker entry whose path, chosen with the same compressed, cut,
                        // original priority as selectPicCallback, equals the item's localPath.
                        // Only the latest picker batch is searched.
                        for (LocalMedia media : mReturnList) {
                            String path = "";
                            if (media.isCompressed()) {
                                path = media.getCompressPath();
                            } else if (media.isCut()) {
                                path = media.getCutPath();
                            } else {
                                path = media.getPath();
                            }
                            if (path.equals(imageAdapterMode.localPath)) {
                                // The break right after removing matters: going on with the
                                // for-each loop after a removal would throw
                                // ConcurrentModificationException.
                                mReturnList.remove(media);
                                break;
                            }
                        }
                        if (mSelectUploadList.contains(imageAdapterMode)) {
                            mSelectUploadList.remove(imageAdapterMode);
                        }
                        mAdapter.notifyDataSetChanged();
                        // 图片满9张时加图片项会被移除，删除后需判断选中项中是否包含+号图（没有则加上）
                        if (mSelectUploadList != null && mSelectUploadList.size() == 8 && !mSelectUploadList.contains(mDefaultAddImageByAdapter)) {
                            // The placeholder goes back at index 0, where it was first placed, so
                            // the "+" tile leads the grid again.
                            mSelectUploadList.add(0, mDefaultAddImageByAdapter);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                builder.create().show();
            }
        });
        // Built once and kept as one reference, so contains and remove can find it by identity.
        mDefaultAddImageByAdapter = new UploadAttachmentUtils.ImageAdapterMode();
        mDefaultAddImageByAdapter.url = defaultImage;
        mDefaultAddImageByAdapter.localPath = "";
        mSelectUploadList.add(mDefaultAddImageByAdapter);
        mAdapter.setList(mSelectUploadList);
        mRecyclerView.setAdapter(mAdapter);
        // Watches upload progress for the upload request and only logs it. The division by 1024 is
        // integer division on long before widening, so 2500 bytes logs as 2.
        ProgressManager.getInstance().addRequestListener("http://xiaoqu.example/api/common/upload", new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
                float total = progressInfo.getContentLength() / 1024;
                float current = progressInfo.getCurrentbytes() / 1024;
                Log.e("progress", current + "/" + total);
            }

            @Override
            public void onError(long l, Exception e) {
            }
        });
        mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking opens the password popup at the bottom of the root frame and dims
                    // the window. The password is stored only when the popup reports onFinished.
                    pwdPopupWindow = new PwdPopupWindow(mContext, true);
                    pwdPopupWindow.showAtLocation(mFrameRoot, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    Global.setBackgroundAlpha(mContext, 0.6f);
                    pwdPopupWindow.setOnFinishedListener(new PwdPopupWindow.OnFinishedListener() {
                        @Override
                        public void onFinished(String pwd) {
                            mPwd = pwd;
                        }
                    });
                } else {
                    // Unchecking clears the password, so sendRedpacket leaves out the password
                    // parameter.
                    mPwd = "";
                }

            }
        });
    }

    //返回的图片
    public void selectPicCallback(Intent data) {
        // Call this from the host Activity's result handler for PictureConfig.CHOOSE_REQUEST. It
        // replaces mReturnList and adds each picked path to the pending upload list.
        mReturnList = (ArrayList<LocalMedia>) PictureSelector.obtainMultipleResult(data);
        if (mReturnList != null && mReturnList.size() > 0) {
            for (LocalMedia media : mReturnList) {
                String path = "";
                // The compressed path wins over the cropped one, and the cropped one over the
                // original. openGallery turns on compression and turns off cropping, so the
                // compressed file is normally used.
                if (media.isCompressed()) {
                    path = media.getCompressPath();
                } else if (media.isCut()) {
                    path = media.getCutPath();
                } else {
                    path = media.getPath();
                }
                mSelectPicList.add(path);
            }
        }
        // An empty or null picker result shows a failure toast and uploads nothing.
        if (mSelectPicList == null || mSelectPicList.size() == 0) {
            Global.showToast("选择图片失败", mContext);
        } else {
            uploadFile(mSelectPicList);
        }
    }

    /**
     * Adds the uploaded entries after the placeholder. It refreshes only when at least one real
     * image is present alongside "+".
     */
    public void updateAdapter(ArrayList<UploadAttachmentUtils.ImageAdapterMode> list) {
        mSelectUploadList.addAll(list);
        if (mSelectUploadList != null && mSelectUploadList.size() > 1) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_send_redpacket_position:
                // The chosen position comes back to the host Activity under request code 10030.
                Intent intent = new Intent(mContext, SearchPositionActivity.class);
                ((Activity) mContext).startActivityForResult(intent, 10030);
                break;
            case R.id.tv_send_redpacket:
                // Reads the adapter's current list, so only images that finished uploading are
                // counted, never the pending local paths.
                ArrayList<UploadAttachmentUtils.ImageAdapterMode> list = mAdapter.getmList();
                mUploadImage = "";
                for (int i = 0; i < list.size(); i++) {
                    if (!defaultImage.equalsIgnoreCase(list.get(i).url)) {
                        Log.e("ppp", list.get(i).localPath + "---" + list.get(i).url);
                        // Every real URL gets a trailing comma. Two images give "a,b,", and no
                        // images give an empty string.
                        mUploadImage += list.get(i).url + ",";
                    }
                }
                Log.e("image", mUploadImage);
                mTitle = mEditContent.getText().toString();
                if (TextUtils.isEmpty(mTitle)) {
                    Global.showToast("请输入红包描述", mContext);
                    return;
                }
                mTotalPrice = mEditPrice.getText().toString();
                // The amount and count checks reject empty text or the exact text "0" with a
                // toast, and stop before the pay dialog.
                if (TextUtils.isEmpty(mTotalPrice) || "0".equals(mTotalPrice)) {
                    Global.showToast("请输入红包总金额", mContext);
                    return;
                }
                mRedpacketNum = mEditNum.getText().toString();
                if (TextUtils.isEmpty(mRedpacketNum) || "0".equals(mRedpacketNum)) {
                    Global.showToast("请输入红包个数", mContext);
                    return;
                }
                // Sending happens only after a pay method is picked. Closing the dialog without a
                // choice sends nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("选择支付方式")
                        .setItems(payTypes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int type = 1;
                                switch (which) {
                                    case 0:
                                        type = 1;
                                        break;
                                    case 1:
                                        type = 2;
                                        break;
                                }
                                // Title, amount, count and image list were saved to fields above,
                                // so sendRedpacket reads them at this point.
                                sendRedpacket(type);
                            }
                        });
                builder.create().show();
                break;
        }
    }

    /**
     * 打开相册
     *
     * @param maxSelectNum
     */
    public void openGallery(int maxSelectNum) {
        // Zero room means the grid is full, so the picker is not opened.
        if (maxSelectNum == 0) {
            return;
        }
        // Multi-select image picking with the camera and compression on. The result goes to the
        // host Activity's onActivityResult under PictureConfig.CHOOSE_REQUEST.
        PictureSelector.create((Activity) mContext)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(maxSelectNum)
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(3)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)// 是否可预览图片
                .previewVideo(true)// 是否可预览视频
                .compressGrade(3)
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .enableCrop(false)// 是否裁剪
                .compress(true)// 是否压缩 true:多图压缩
                .compressMode(2)// 压缩模式
                .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片清晰度
                .circleDimmedLayer(false)// 是否圆形裁剪
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    public void uploadFile(ArrayList<String> list) {
        // Uploads every pending path without the progress flag. Only onAllSuccess changes the
        // grid.
        MyBasePresenter.getInstance(mContext).uploadFile(list, false, new IAttachmentUploadListener() {
            @Override
            public void onSingleSuccess(int current, UploadAttachmentUtils.ImageAdapterMode mode) {
                // Pending paths are dropped after any single success or an interrupt, so a later
                // pick never re-sends them.
                mSelectPicList.clear();
            }

            @Override
            public void onInterrupt() {
                mSelectPicList.clear();
            }

            @Override
            public void onAllSuccess(ArrayList<UploadAttachmentUtils.ImageAdapterMode> list) {
                // Adds the uploaded entries and then deletes the picker's cache directory. After
                // that, mReturnList paths can point to deleted files.
                updateAdapter(list);
                mSelectPicList.clear();
                PictureFileUtils.deleteCacheDirFile(mContext);
                // With nine pictures besides the placeholder, "+" is removed so no more pictures
                // can be added.
                if (mSelectUploadList != null && mSelectUploadList.size() > 9) {
                    mSelectUploadList.remove(mDefaultAddImageByAdapter);
                }
            }
        });
    }

    /**
     * Takes the range code, coordinates and address chosen elsewhere. Range codes other than "0",
     * "1" and "3" keep the previous position label, but the new range is still stored.
     */
    public void setLocationData(String range, float lat, float lng, String address) {
        this.mRange = range;
        this.mCurrSelectLat = lat;
        this.mCurrSelectLng = lng;
        this.mAddress = address;
        if ("0".equals(range)) {
            mTxtPosition.setText("全区/县");
        } else if ("1".equals(range)) {
            mTxtPosition.setText("全市");
        } else if ("3".equals(range)) {
            mTxtPosition.setText("一公里");
        }
        mTxtSelectAddress.setText(mAddress);
    }

    /**
     * Builds the request from the fields that onClick and setLocationData filled. The payment code
     * is 1 or 2 from the pay dialog.
     */
    public void sendRedpacket(final int payment) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("title", mTitle);
        paramsMap.put("image", mUploadImage);
        paramsMap.put("amount", mTotalPrice);
        paramsMap.put("count", mRedpacketNum);
        paramsMap.put("range", mRange);
        paramsMap.put("address", mAddress);
        // The city and area parameters both get the same Global.locationCityAdcode value.
        paramsMap.put("city_code", Global.locationCityAdcode);
        paramsMap.put("area_code", Global.locationCityAdcode);
        paramsMap.put("lat", "" + mCurrSelectLat);
        paramsMap.put("lng", "" + mCurrSelectLng);
        // For example, send type 0 is sent as typeid "1".
        paramsMap.put("typeid", "" + (mCurrSendType + 1));
        paramsMap.put("payment", "" + payment);
        if (!TextUtils.isEmpty(mPwd)) {
            paramsMap.put("password", "" + mPwd);
        }

        // On success, the response is treated as a string map holding the order fields and passed
        // to pay. Failure and error do nothing beyond what the presenter does.
        MyBasePresenter.getInstance(mContext).progressShow(true, "正在发送").addRequestParams(paramsMap).sendRedpacket(new BaseListener() {
            @Override
            public void onSuccess(BaseDataBean result) {
                Map<String, String> map = (Map<String, String>) result.response;
                pay(payment, map);
            }

            @Override
            public void onFailure(BaseDataBean result) {

            }

            @Override
            public void onError(String msg) {

            }
        });

    }

    /**
     * Payment code 1 goes to AliPayUtils, code 2 to OpenWXPayUtils, and any other value does
     * nothing. On success, either one finishes the host Activity.
     */
    private void pay(final int payment, Map<String, String> map) {
        if (payment == 1) {//支付宝
            // totalprice must be numeric text, or parseFloat throws. ordername fills both name
            // arguments.
            new AliPayUtils(mContext).payV2(map.get("ordersn"), map.get("ordername"), map.get("ordername"), Float.parseFloat(map.get("totalprice")))
                    .setOnAliPaySuccessListener(new AliPayUtils.OnAliPaySuccessListener() {
                        @Override
                        public void aliPaySuccess() {
                            ((Activity) mContext).finish();
                        }
                    });
        } else if (payment == 2) {//微信支付
            // The builder returns the configured OpenWXPayUtils. pay() is called on it separately
            // afterwards.
            mWXPayUtils = new OpenWXPayUtils(mContext,
                    map.get("ordersn"),
                    map.get("ordername"),
                    map.get("ordername"),
                    Float.parseFloat(map.get("totalprice")))
                    .setOnPayCompleteListener(new OpenWXPayUtils.OnPayCompleteListener() {
                        @Override
                        public void payComplete(int errCode) {
                            ((Activity) mContext).finish();
                        }
                    });
            mWXPayUtils.pay();
        }
    }
}
