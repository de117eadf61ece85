/*
 * Subclasses the support FileProvider unchanged, giving the app its own provider class.
 */
package com.dalnoren.xiaoqu.utils;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
