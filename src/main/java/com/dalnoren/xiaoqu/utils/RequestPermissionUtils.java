/*
 * Asks the user for one runtime permission only when it is currently denied. If the platform says
 * a rationale is due, a dialog is shown first and its OK button starts the request; otherwise the
 * request is made at once.
 */
package com.dalnoren.xiaoqu.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class RequestPermissionUtils  {
	
	Context mContext;

	public RequestPermissionUtils(Context context){
		this.mContext = context;
	}

	/**
	 * The constructor's context must be an Activity, because it is cast for both the rationale
	 * check and the request. The user's answer reaches that Activity's permission-result callback
	 * with resultcode.
	 */
	public void aleraPermission(final String permissiontype,final int resultcode) {


		if (ContextCompat.checkSelfPermission(mContext, permissiontype) == PackageManager.PERMISSION_DENIED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, permissiontype)) {
				final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
				 dialog.setMessage("需要授予定位权限 ,才能正常使用");
				 dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ActivityCompat.requestPermissions((Activity) mContext, new String[]{permissiontype}, resultcode);
					}
				});
				dialog.show();
			} else {
				ActivityCompat.requestPermissions((Activity) mContext, new String[]{permissiontype}, resultcode);
			}
		}

	}
}
