/*
 * Small working replacement for the picture-picker library's text-view helper (not served in this
 * API): sets one compound drawable, index 0 left, 1 top, 2 right, 3 bottom.
 */
package com.luck.picture.lib.tools;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class StringUtils {

    public static void modifyTextViewDrawable(TextView v, Drawable drawable, int index) {
        v.setCompoundDrawablesWithIntrinsicBounds(index == 0 ? drawable : null, index == 1 ? drawable : null,
                index == 2 ? drawable : null, index == 3 ? drawable : null);
    }
}
