/*
 * Shows the user's share card, built from the avatar, nickname and QR code held in
 * Global.USERINFOMAP, with the avatar and QR code sized from the screen dimensions. The back
 * button closes the screen, the invite text opens WebActivity at the "recom_users" page URL from
 * Global.H5Map, and the share text snapshots the main layout into a bitmap for SharePopupWindow. A
 * long press on the QR code offers a save item, which downloads the QR image on a worker thread,
 * passes the file to ImageUtils.scanPhoto and then shows a toast back on the UI thread.
 */
package com.dalnoren.xiaoqu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.GlideApp;
import com.dalnoren.xiaoqu.utils.GlideRoundTransform;
import com.dalnoren.xiaoqu.utils.ImageUtils;
import com.dalnoren.xiaoqu.view.SharePopupWindow;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mRelativeMain;
    private ImageView mImageBack,mImageAvatar,mImageQRcode;
    private TextView mTxtInvite,mTxtName,mTxtShare;

    private RelativeLayout.LayoutParams mAvatar_lp,mQRcode_lp;
    private SharePopupWindow mSharePopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing the system bar backgrounds, with the translucent status flag cleared, lets the
        // status bar colour set below take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.blue_1));
        }
        setContentView(R.layout.activity_share);
        mRelativeMain = (RelativeLayout)findViewById(R.id.relative_share_main);
        mImageBack = (ImageView)findViewById(R.id.image_share_back);
        mImageAvatar = (ImageView)findViewById(R.id.image_share_avatar);
        // The avatar is a square one twelfth of the screen width, e.g. 1080 px wide gives 90 x 90.
        // New params replace those from the layout XML, so CENTER_VERTICAL is the only rule left
        // on the avatar.
        mAvatar_lp = new RelativeLayout.LayoutParams(Global.screenWidth/12,Global.screenWidth/12);
        mAvatar_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        mImageAvatar.setLayoutParams(mAvatar_lp);
        mTxtInvite = (TextView)findViewById(R.id.tv_share_invite);
        mTxtShare = (TextView)findViewById(R.id.tv_share);
        mTxtName = (TextView)findViewById(R.id.tv_share_name);
        mImageQRcode = (ImageView)findViewById(R.id.image_share_qrcode);
        mImageBack.setOnClickListener(this);
        mTxtInvite.setOnClickListener(this);
        mTxtShare.setOnClickListener(this);
        // The QR code side is a third of the screen width, and its top margin is a third of the
        // height plus that side. For example, 1080 x 1920 gives a side of 360 and a top margin of
        // 640 + 360 = 1000.
        int qrcodeWidth = Global.screenWidth/3;
        mQRcode_lp = new RelativeLayout.LayoutParams(qrcodeWidth,qrcodeWidth);
        mQRcode_lp.topMargin = Global.screenHeight/3 + qrcodeWidth;
        mQRcode_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mImageQRcode.setLayoutParams(mQRcode_lp);
        // If the image fails to load, the launcher icon is shown in its place.
        GlideApp.with(ShareActivity.this).load(Global.USERINFOMAP.get("qrimage")).error(R.mipmap.ic_launcher).into(mImageQRcode);
        mImageQRcode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
                builder.setItems(new String[]{"保存"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download and file write run off the UI thread, so the toast has to
                        // be posted back with runOnUiThread.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                String path = ImageUtils.downloadBitmap(""+ Global.USERINFOMAP.get("qrimage"),Global.getPath(ShareActivity.this),"QRCode.jpg");
                                // A failed download returns no path: nothing was saved to scan or report.
                                if (path == null) {return;}
                                ImageUtils.scanPhoto(ShareActivity.this,path);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shown only once the download returned the saved file's path.
                                        Global.showToast("已保存到手机SD卡",ShareActivity.this);
                                    }
                                });
                            }
                        }.start();
                    }
                });
                builder.show();
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });
        GlideApp.with(ShareActivity.this).load(Global.USERINFOMAP.get("avatar")).error(R.mipmap.ic_launcher).transform(new GlideRoundTransform(ShareActivity.this,20)).into(mImageAvatar);
        mTxtName.setText(Global.USERINFOMAP.get("nickname"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_share_back:
                finish();
                break;
            case R.id.tv_share_invite:
                Intent intent = new Intent(ShareActivity.this,WebActivity.class);
                intent.putExtra("url", Global.H5Map.get("recom_users"));
                startActivity(intent);
                break;
            case R.id.tv_share:
                try {
                    // The bitmap is copied from the cache because disabling the cache right after
                    // discards it, while the popup still needs the image.
                    mRelativeMain.setDrawingCacheEnabled(true);  //启用绘图缓存
                    mRelativeMain.buildDrawingCache();  //构建绘图缓存
                    Bitmap bitmap = Bitmap.createBitmap(mRelativeMain.getDrawingCache()); //拷贝图片
                    mRelativeMain.setDrawingCacheEnabled(false);
                    mSharePopupWindow = new SharePopupWindow(this,bitmap);
                    // The popup is anchored to the content root and sits at the bottom centre.
                    mSharePopupWindow.showAtLocation((View) this.findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:break;
        }
    }
}
