/*
 * Uploads a list of local files one after another through MyBasePresenter.uploadSingleFile and
 * reports each result to a listener. run resets the index to zero and starts the first upload.
 * Each success posts a message carrying the file's index and its returned URL, then either starts
 * the next file or, after the last one, posts a completion message. A failure posts a failure
 * message and ends the chain. stopUpload stops the next file from starting but does not cancel the
 * upload already in progress.
 */
package com.dalnoren.xiaoqu.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.retrofit.utils.BaseListener;
import com.dalnoren.xiaoqu.retrofit.utils.MyBasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class UploadAttachmentUtils {

    public final static int MSG_UPLOAD_FAILURE  = 100 ;
    public final static int MSG_UPLOAD_SUCCESS = 101;
    public final static int MSG_UPLOAD_COMPLETE = 102;

    private boolean mStopUpload = false;


    Context mContext;
    public ArrayList<String> mTaskList = new ArrayList<>();
    int mCurrUploadIndex = -1;
    private int taskCount = 0;

    public UploadAttachmentUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Copies the given paths into the existing list, replacing any earlier ones. Later changes to
     * the caller's own list therefore do not affect the queue.
     */
    public UploadAttachmentUtils setUploadTaskList(ArrayList<String> taskList) {
        if (mTaskList != null) {
            mTaskList.clear();
            mTaskList.addAll(taskList);
        }
        return this;
    }

    public void run() {
        if (mTaskList == null || mTaskList.size() <= 0) {
            return;
        }
        // taskCount is fixed at this point, so paths added to mTaskList after run are not
        // uploaded.
        taskCount = mTaskList.size();
        mCurrUploadIndex = 0;
        uploadOneAttachment();
    }

    public void uploadOneAttachment() {
        if (mCurrUploadIndex >= taskCount || mStopUpload) {
            return;
        }

        final String path = mTaskList.get(mCurrUploadIndex);

        final BaseListener listener = new BaseListener() {

            @Override
            public void onSuccess(BaseDataBean results) {

                // The response is cast to a map whose "url" entry holds the uploaded file's
                // address, and that address is paired with the local path in one model.
                Map<String,Object> map = (Map<String, Object>) results.response;
                ImageAdapterMode mode = new ImageAdapterMode();

                mode.localPath = path;
                mode.url = (String) map.get("url");
                Message msg = new Message();
                msg.what = MSG_UPLOAD_SUCCESS;
                msg.obj = mode;
                // arg1 carries the index from before the increment. For example, with three paths
                // the success messages carry 0, 1 and 2, and then one completion message follows.
                msg.arg1 = mCurrUploadIndex;
                mHandler.sendMessage(msg);
                mCurrUploadIndex++;
                if (mCurrUploadIndex == taskCount) {
                    Message message = new Message();
                    message.what = MSG_UPLOAD_COMPLETE;
                    mHandler.sendMessage(message);
                } else {
                    uploadOneAttachment();
                }
            }

            @Override
            public void onError(String msg) {
                mHandler.sendEmptyMessage(MSG_UPLOAD_FAILURE);
            }

            @Override
            public void onFailure(BaseDataBean results) {
                Message msg = new Message();
                msg.what=MSG_UPLOAD_FAILURE;
                mHandler.sendMessage(msg);
            }
        };

        MyBasePresenter.getInstance(mContext)
                .progressShow(false,"上传中...")
                .uploadSingleFile(new File(path),listener);
    }

    public void stopUpload() {
        mStopUpload = true;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this object. That thread must have a looper, and all listener calls arrive on it.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case MSG_UPLOAD_FAILURE :
                    // Failure and completion both report index -1 and no image.
                    uploadlistener(msg.what,-1,null);
                    break;
                case MSG_UPLOAD_SUCCESS:
                    uploadlistener(msg.what,msg.arg1,(ImageAdapterMode)msg.obj);
                    break;
                case MSG_UPLOAD_COMPLETE:
                    uploadlistener(msg.what,-1,null);
                    break;
                default:
                    break;
            }
        }
    };
    /** 上传接口  **/
    UploadAttachmentListener uploadattachmentlistener = null;
    public UploadAttachmentUtils setUploadListener(UploadAttachmentListener listener){

        uploadattachmentlistener = listener;
        return this;
    }
    private void uploadlistener(int state,int index,ImageAdapterMode mode){
        if(uploadattachmentlistener != null){

            uploadattachmentlistener.uploadattachment(state,index,mode);
        }
    }
    public interface UploadAttachmentListener{
        void uploadattachment(int state,int index,ImageAdapterMode image);
    }


    public static class ImageAdapterMode {
        public String localPath;
        public String url;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ImageAdapterMode) {
                ImageAdapterMode model = (ImageAdapterMode) obj;
                // Two models are equal only when both localPath and url match.
                if (this.localPath.equals(model.localPath)&&this.url .equals(model.url) ) {
                    return true;
                }
                return false;
            }
            return super.equals(obj);
        }
    }
}
