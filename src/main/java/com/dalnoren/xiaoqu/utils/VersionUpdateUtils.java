/*
 * Asks the server whether a newer app version exists and, if so, offers to download it.
 * checkUpdate sends the current version from Global.getAppVersion. A response map with a non-empty
 * "downloadurl" means an update is available. The code then requests storage read and write
 * permission and shows a dialog that offers only Download or Cancel. Download either opens the URL
 * or hands it to DownLoadFileUtil, and Cancel finishes the Activity.
 */
package com.dalnoren.xiaoqu.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;

import java.util.HashMap;
import java.util.Map;

public class VersionUpdateUtils  {
	
	Context mContext;
	public VersionUpdateUtils(Context context){
		this.mContext = context;
	}
	
	public void checkUpdate(){

        final HashMap<String,String> map = new HashMap<>();
        map.put("version",Global.getAppVersion(mContext));
        MyBasePresenter.getInstance(mContext)
                .progressShow(false,"")
                .addRequestParams(map)
                .checkoutAppVersion(new BaseListener() {
                    @Override
                    public void onSuccess(BaseDataBean results) {

                        // A null or non-map response, an empty map, or a missing or empty
                        // "downloadurl" each end quietly without a dialog.
                        if(results.response == null)
                            return;
                        if(results.response instanceof Map) {
                            final Map<String, String> args = (Map<String, String>) results.response;
                            if (args == null || args.size() <= 0 || TextUtils.isEmpty(args.get("downloadurl"))) {
                                return;
                            }

                            // Both permission requests use request code 1. The requests are
                            // asynchronous, so the dialog below appears without waiting for the
                            // user's answer.
                            new RequestPermissionUtils(mContext).aleraPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                            new RequestPermissionUtils(mContext).aleraPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

                            // setCancelable(false) means only the two buttons close the dialog, so
                            // the user must either download or leave the screen.
                            AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setCancelable(false)
                                    .setTitle("信息")
                                    .setMessage("发现新版本，点击下载")
                                    .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Below Honeycomb the URL is opened with an
                                            // ACTION_VIEW intent; on newer systems it is handed to
                                            // DownLoadFileUtil.
                                            if (Global.getAndroidSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
                                                Uri uri = Uri.parse(args.get("downloadurl"));
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                mContext.startActivity(intent);
                                            } else {
                                                DownLoadFileUtil utils = new DownLoadFileUtil(mContext);
                                                utils.addDownLoadUrl(args.get("downloadurl"));
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        // Declining closes the current screen, and the context
                                        // must be an Activity for this cast.
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((Activity) mContext).finish();
                                        }
                                    }).create();
                            dialog.show();
                        }
                    }

                    // Errors reported as a message string are ignored, so the app carries on with
                    // no notice to the user.
                    @Override
                    public void onError(String msg) {

                    }

                    @Override
                    public void onFailure(BaseDataBean results) {

                        // A failure result shows its msg text as a toast.
                        Global.showToast(results.msg,mContext);

                    }
                });

	}

}
