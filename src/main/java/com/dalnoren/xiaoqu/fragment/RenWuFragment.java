package com.dalnoren.xiaoqu.fragment;

import android.support.v4.app.Fragment;

/**
 * 任务页（未使用）
 */
public class RenWuFragment extends Fragment {
}
