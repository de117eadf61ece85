/*
 * Builds the app's HTTP layer: the constructor wraps an OkHttpClient with a header interceptor and
 * progress tracking, then has Retrofit implement APIUrlInterface. Callers chain getInstance,
 * optionally progressShow, then addRequestParams, then one endpoint method that sends mQuestParam
 * to the matching interface call through callRequest. callRequest enqueues the call and routes
 * each HTTP answer through resolveResponse. resolveResponse parses the body, toasts its msg,
 * stores any returned login token, and opens login on body code 201. Multi-file uploads take a
 * separate path through UploadAttachmentUtils and IAttachmentUploadListener.
 */
package com.dalnoren.xiaoqu.retrofit.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dalnoren.xiaoqu.R;
import com.dalnoren.xiaoqu.activity.LoginActivity;
import com.dalnoren.xiaoqu.data.BaseDataBean;
import com.dalnoren.xiaoqu.data.Global;
import com.dalnoren.xiaoqu.utils.UploadAttachmentUtils;
import com.dalnoren.xiaoqu.view.MyProgressDialog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.jessyan.progressmanager.ProgressManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * A new instance is built on every getInstance call, each with its own context; CurrCall is
 * static, so the newest request wins it for every presenter still alive.
 */
public class MyBasePresenter implements PresenterInterface {

    /**
     * Used for dialogs, toasts, the token store and starting LoginActivity; the interceptor also
     * reads the token through it on every request.
     */
    private Context mContext;
    private Retrofit mRetrofit;
    private APIUrlInterface mRetrointerface;
    /**
     * Null until addRequestParams runs; every endpoint method sends this same map, so set it right
     * before the call it belongs to.
     */
    protected HashMap<String, String> mQuestParam;
    /**
     * Written only by callRequest, so stopUpload cancels the call enqueued last through
     * callRequest.
     */
    private static Call<String> CurrCall;
    /**
     * Set only by progressShow(true, ...); the callRequest callbacks cancel it only while
     * isShowProgress is true.
     */
    MyProgressDialog mProgress;
    private boolean isShowProgress = false;
    /**
     * Seconds, applied alike to connect, write and read timeouts.
     */
    private int timeOut = 60;

    public MyBasePresenter(Context context) {
        mContext = context;
        //自定义 OKhttpClient
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The interceptor runs on each request, so it sends the token stored at that moment; a
        // token saved by a login response goes out on the next call without rebuilding the client.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Appends the app suffix to the platform's http.agent value; if that property is
                // unset, string concatenation yields "null;SampleAppAndroid".
                String clientUserAgent = System.getProperty("http.agent");
                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.header("user-agent", clientUserAgent + ";SampleAppAndroid");
                String token = (String) Global.readSerializeData(mContext, "com_dalnoren_xiaoqu_token");
                // The token and timestep headers are added only when a non-empty token is stored,
                // so calls made before login go without them; timestep is whole seconds, e.g.
                // 1234567 ms becomes "1234".
                if (!TextUtils.isEmpty(token)) {
                    requestBuilder.header("token", token);
                    requestBuilder.header("timestep", System.currentTimeMillis() / 1000 + "");
                }
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        //设置超时
        builder.connectTimeout(timeOut, TimeUnit.SECONDS).
                writeTimeout(timeOut, TimeUnit.SECONDS).
                readTimeout(timeOut, TimeUnit.SECONDS);
        // ProgressManager.with adds its tracking to the builder and build happens here, so the
        // interceptor and timeouts must already be set on the builder.
        OkHttpClient okHttpClient = ProgressManager.getInstance().with(builder).build();
        // The base URL comes from the xiaoqu.server system property, with a built-in fallback;
        // Retrofit requires it to end in "/" for the relative paths to resolve.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("xiaoqu.server", "https://backend.example/"))
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        // The proxy is built once per presenter and reused by every endpoint method below.
        mRetrointerface = mRetrofit.create(APIUrlInterface.class);
    }

    /**
     * A presenter on the context it was given; none is kept between calls.
     */
    public static MyBasePresenter getInstance(Context context) {
        return new MyBasePresenter(context);
    }

    @Override
    public MyBasePresenter progressShow(boolean isShow, String tip) {
        // Passing false only clears the flag; a dialog shown earlier by this presenter is not
        // dismissed here.
        isShowProgress = isShow;
        if (isShowProgress) {
            // The dialog appears at once, before any request starts, and is closed only from
            // callRequest's callbacks.
            mProgress = MyProgressDialog.show(mContext, tip, false, true);
        }
        return this;
    }

    @Override
    public MyBasePresenter addRequestParams(Map<String, String> map) {
        // Copies the caller's map, so later edits to it don't change the request; null becomes an
        // empty map. device=Android then overwrites any device key, e.g. {phone=1} becomes
        // {phone=1, device=Android}.
        mQuestParam = map == null ? null : new HashMap<>(map);
        if (mQuestParam == null) {
            mQuestParam = new HashMap<>();
        }
        mQuestParam.put("device", "Android");
        return this;
    }

    private void callRequest(Call<String> call, final BaseListener listener) {
        // Stored before enqueue, so a stopUpload that comes right after still reaches this call.
        CurrCall = call;
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Only HTTP 200 counts as success; any other status, e.g. 401, goes to onFailure
                // with whatever resolveResponse built, which may be null.
                if (response.code() == 200) {
                    listener.onSuccess(resolveResponse(response));
                } else {
                    listener.onFailure(resolveResponse(response));
                }
                // The dialog closes after the listener has run, so the listener still sees it
                // open.
                if (isShowProgress && mProgress != null) mProgress.cancel();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures such as no connection, a timeout or a call cancelled by
                // stopUpload land here; no BaseDataBean is built, and the error text goes both to
                // the listener and to a toast.
                t.printStackTrace();
                listener.onError(t.toString());
                Global.showToast(t.toString(), mContext);
                if (isShowProgress && mProgress != null) mProgress.cancel();
            }
        });
    }


    /**
     * Cancels only the call most recently stored in CurrCall by any presenter.
     */
    private void cancelRequest() {
        if (CurrCall != null) CurrCall.cancel();
    }

    /**
     * Sends one file as the part "file" with its own name and no text parts; mQuestParam is not
     * sent, and the result flows through callRequest like any endpoint.
     */
    public void uploadSingleFile(File file, BaseListener listener) {
        Map<String, RequestBody> params = new HashMap<>();
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
        callRequest(mRetrointerface.uploadFiles(params, part), listener);
    }

    /**
     * Replaced on each uploadFile call, so the abort button always talks to the current run.
     */
    private UploadAttachmentUtils uploadUtils;
    /**
     * Collects each successful upload in order; handed as-is to onAllSuccess.
     */
    ArrayList<UploadAttachmentUtils.ImageAdapterMode> mUplodModelList = new ArrayList<>();
    ProgressDialog mUploadProgress;

    /**
     * The size of fileLists sets the dialog's maximum, so each file is one step of progress.
     */
    public void uploadFile(ArrayList<String> fileLists, boolean showProgress, final IAttachmentUploadListener listener) {
        uploadUtils = new UploadAttachmentUtils(mContext);
        mUplodModelList = new ArrayList<>();

        if (showProgress) {
            mUploadProgress = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            mUploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUploadProgress.setTitle("上传中");
            mUploadProgress.setIcon(R.mipmap.ic_launcher);
            mUploadProgress.setMax(fileLists.size());
            mUploadProgress.setProgress(0);
            // The dialog is not cancelable, so this button is how the user stops the running
            // UploadAttachmentUtils while the dialog shows.
            mUploadProgress.setButton(mUploadProgress.BUTTON_POSITIVE, "中止上传", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadUtils.stopUpload();
                }
            });
            mUploadProgress.setIndeterminate(false);
            mUploadProgress.setCancelable(false);
            mUploadProgress.show();
        } else mUploadProgress = null;

        // run() is called only after the task list and listener are set, so no status can arrive
        // without a listener.
        uploadUtils.setUploadTaskList(fileLists).setUploadListener(new UploadAttachmentUtils.UploadAttachmentListener() {
            @Override
            public void uploadattachment(int uploadstatus, int uploadcount, UploadAttachmentUtils.ImageAdapterMode adaptermode) {
                // On completion the dialog closes and resets, then the listener receives the list
                // gathered from the MSG_UPLOAD_SUCCESS events.
                if (uploadstatus == UploadAttachmentUtils.MSG_UPLOAD_COMPLETE) {
                    if (mUploadProgress != null) {
                        mUploadProgress.cancel();
                        mUploadProgress.setProgress(0);
                    }
                    listener.onAllSuccess(mUplodModelList);
                } else if (uploadstatus == UploadAttachmentUtils.MSG_UPLOAD_FAILURE) {
                    if (mUploadProgress != null) {
                        mUploadProgress.cancel();
                        mUploadProgress.setProgress(0);
                    }
                    listener.onInterrupt();
                } else if (uploadstatus == UploadAttachmentUtils.MSG_UPLOAD_SUCCESS) {
                    // The bar shows files done, e.g. uploadcount 2 sets it to 3 of
                    // fileLists.size(), while the listener gets uploadcount itself as the index.
                    if (mUploadProgress != null) mUploadProgress.setProgress(uploadcount + 1);
                    mUplodModelList.add(adaptermode);
                    listener.onSingleSuccess(uploadcount, adaptermode);
                }
            }
        }).run();
    }

    /**
     * Cancels the last call made through callRequest, such as uploadSingleFile; it does not reach
     * the UploadAttachmentUtils run started by uploadFile.
     */
    public void stopUpload() {
        cancelRequest();
    }

    //所有网络请求最终返回的BaseDataBean 格式化
    @Override
    public BaseDataBean resolveResponse(retrofit2.Response<String> response) {
        // The body is read for 200 and the error body for 400, 404 and 500; any other status
        // leaves result as "", which Gson turns into null, so callers must allow null data.
        int code = response.code();
        String result = "";
        if (code == 200 ) {
            result = response.body();
        } else if ( code == 400 || code == 404 || code == 500) {
            ResponseBody responseBody = response.errorBody();
            try {
                result = responseBody.string();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Logs only the HTTP status; the body is not logged.
        Log.e("response", "code=" + code);
        Gson gson = new Gson();
        BaseDataBean data = null;
        try {
            // Malformed text throws inside Gson and is replaced by a bean with code -1 and a
            // message ending in the HTTP status, e.g. "...有误500".
            data = gson.fromJson(result, BaseDataBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            data = new BaseDataBean();
            data.code = -1;
            data.msg = "接口返回数据格式有误" + code;
        }
        // Any non-empty msg is toasted here for success and failure alike, before the listener
        // runs.
        if (data != null && !TextUtils.isEmpty(data.msg)) {
            Global.showToast(data.msg, mContext);
        }

        // Any endpoint whose response object holds userinfo.token stores that token, which the
        // interceptor then sends on later requests.
        if (data != null && data.response != null && data.response instanceof Map) {
            Map map = (Map) ((Map) data.response).get("userinfo");
            //保存token
            if (map != null) {
                String token = (String) map.get("token");
                if (!TextUtils.isEmpty(token)) {
                    Global.serializeData(mContext, token, "com_dalnoren_xiaoqu_token");
                }
            }
        }
        // Body code 201, not HTTP status 201, clears stored data and opens LoginActivity; the bean
        // is still returned to the listener.
        if (data != null && data.code == 201) {
            //返回201时清除数据并跳转登录
            Global.clearAllData(mContext);
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);
        }
        return data;
    }

    /**
     * Each endpoint method from here on sends mQuestParam to the interface method of the same name
     * through callRequest; getWeiXinPrepayID calls fetchWeiXinPrepayID.
     */
    public void register(BaseListener listener) {
        callRequest(mRetrointerface.register(mQuestParam), listener);
    }

    public void login(BaseListener listener) {
        callRequest(mRetrointerface.login(mQuestParam), listener);
    }

    public void otherLogin(BaseListener listener) {
        callRequest(mRetrointerface.otherLogin(mQuestParam), listener);
    }

    public void getVeriCode(BaseListener listener) {
        callRequest(mRetrointerface.getVeriCode(mQuestParam), listener);
    }

    public void checkoutVeriCode(BaseListener listener) {
        callRequest(mRetrointerface.checkoutVeriCode(mQuestParam), listener);
    }

    public void modifyPassWord(BaseListener listener) {
        callRequest(mRetrointerface.modifyPassWord(mQuestParam), listener);
    }

    public void fetchH5Web(BaseListener listener) {
        callRequest(mRetrointerface.fetchH5Web(mQuestParam), listener);
    }

    public void fetchNearbyRedpacket(BaseListener listener) {
        callRequest(mRetrointerface.fetchNearbyRedpacket(mQuestParam), listener);
    }

    public void sendRedpacket(BaseListener listener) {
        callRequest(mRetrointerface.sendRedpacket(mQuestParam), listener);
    }

    /**
     * getUserInfo and fetchUserInfo below both post to api/User/getUserInfo.
     */
    public void getUserInfo(BaseListener listener) {
        callRequest(mRetrointerface.getUserInfo(mQuestParam), listener);
    }

    public void openRedpacket(BaseListener listener) {
        callRequest(mRetrointerface.openRedpacket(mQuestParam), listener);
    }

    public void previewRedpacket(BaseListener listener) {
        callRequest(mRetrointerface.previewRedpacket(mQuestParam), listener);
    }

    public void attentionOrCancel(BaseListener listener) {
        callRequest(mRetrointerface.attentionOrCancel(mQuestParam), listener);
    }

    public void getSendRedPacketRecordList(BaseListener listener) {
        callRequest(mRetrointerface.getSendRedPacketRecordList(mQuestParam), listener);
    }

    public void redPacketGuValue(BaseListener listener) {
        callRequest(mRetrointerface.redPacketGuValue(mQuestParam), listener);
    }

    public void redPacketGuPrice(BaseListener listener) {
        callRequest(mRetrointerface.redPacketGuPrice(mQuestParam), listener);
    }

    public void redPacketGuTiXian(BaseListener listener) {
        callRequest(mRetrointerface.redPacketGuTiXian(mQuestParam), listener);
    }

    public void getRedPacketCommentList(BaseListener listener) {
        callRequest(mRetrointerface.getRedPacketCommentList(mQuestParam), listener);
    }

    public void setComment(BaseListener listener) {
        callRequest(mRetrointerface.setComment(mQuestParam), listener);
    }

    public void setZanOrDislike(BaseListener listener) {
        callRequest(mRetrointerface.setZanOrDislike(mQuestParam), listener);
    }

    public void checkoutPwd(BaseListener listener) {
        callRequest(mRetrointerface.checkoutPwd(mQuestParam), listener);
    }

    public void getGuangGao(BaseListener listener) {
        callRequest(mRetrointerface.getGuangGao(mQuestParam), listener);
    }

    public void fetchCategoryList(BaseListener listener) {
        callRequest(mRetrointerface.fetchCategoryList(mQuestParam), listener);
    }

    public void fetchUserInfo(BaseListener listener) {
        callRequest(mRetrointerface.fetchUserInfo(mQuestParam), listener);
    }

    public void getWeiXinPrepayID(BaseListener listener) {
        callRequest(mRetrointerface.fetchWeiXinPrepayID(mQuestParam), listener);
    }

    public void getNoticeInfo(BaseListener listener) {
        callRequest(mRetrointerface.getNoticeInfo(mQuestParam), listener);
    }

    public void getJifenList(BaseListener listener) {
        callRequest(mRetrointerface.getJifenList(mQuestParam), listener);
    }

    public void fetchJifen(BaseListener listener) {
        callRequest(mRetrointerface.fetchJifen(mQuestParam), listener);
    }

    public void fetchAlipayAuthInfo(BaseListener listener) {
        callRequest(mRetrointerface.fetchAlipayAuthInfo(mQuestParam), listener);
    }

    public void checkoutAppVersion(BaseListener listener) {
        callRequest(mRetrointerface.checkoutAppVersion(mQuestParam), listener);
    }
}
