package com.dalnoren.xiaoqu.retrofit.utils;

import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;

import java.util.ArrayList;

/**
 * Reports upload progress: one call per finished file, then either all done or interrupted.
 */
public interface IAttachmentUploadListener {
    /**
     * The list passed here is the presenter's own field; each uploadFile call starts a new one.
     */
    void onAllSuccess(ArrayList<UploadAttachmentUtils.ImageAdapterMode> data);
    void onInterrupt();
    void onSingleSuccess(int index, UploadAttachmentUtils.ImageAdapterMode data);
}
