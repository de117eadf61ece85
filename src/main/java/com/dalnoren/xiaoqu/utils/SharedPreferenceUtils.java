/*
 * Stores and reads string values in a private SharedPreferences file named after the app's package
 * name. putString writes synchronously through commit, and getString returns an empty string when
 * the key is missing.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {


	private Context mContext;
	public SharedPreferenceUtils(Context context){
		this.mContext=context;
	}


	public void putString(String key,String value){
		SharedPreferences perference = mContext.getSharedPreferences(mContext.getPackageName(),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		editor.putString(key,value);
		editor.commit();
	}

	public String getString(String key){
		SharedPreferences perference = mContext.getSharedPreferences(mContext.getPackageName(),Context.MODE_PRIVATE);
		return perference.getString(key,"");
	}

}
