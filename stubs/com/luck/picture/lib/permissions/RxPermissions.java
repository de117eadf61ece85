/*
 * Small working replacement for the picture-picker library's permission helper (not served in
 * this API): request emits whether all permissions are granted; when they are not, it asks for
 * them through ActivityCompat.requestPermissions and emits the current state (false).
 */
package com.luck.picture.lib.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            boolean granted = true;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (!granted) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
            }
            return granted;
        });
    }
}
