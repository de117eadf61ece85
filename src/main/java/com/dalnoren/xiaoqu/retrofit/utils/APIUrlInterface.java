/*
 * Declares the backend's HTTP endpoints for Retrofit, which turns each method into a POST request.
 * All methods except uploadFiles send their map as a form-encoded body. uploadFiles sends a
 * multipart body made of text parts plus one file part. Every method returns Call<String> because
 * MyBasePresenter builds Retrofit with only a scalars converter. The raw response text therefore
 * reaches MyBasePresenter.resolveResponse, which parses it into BaseDataBean. All paths are
 * relative, so the sns/ paths resolve against the same base URL as the api/ and v1/ paths.
 * MyBasePresenter obtains the implementation through Retrofit.create and calls these methods from
 * its endpoint wrappers.
 */
package com.dalnoren.xiaoqu.retrofit.utils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface APIUrlInterface {
    //注册
    @FormUrlEncoded
    @POST("api/user/register")
    Call<String> register(@FieldMap HashMap<String, String> map);

    //登录
    @FormUrlEncoded
    @POST("api/user/login")
    Call<String> login(@FieldMap HashMap<String, String> map);

    //第三方登录
    @FormUrlEncoded
    @POST("api/User/third")
    Call<String> otherLogin(@FieldMap HashMap<String, String> map);

    //获取微信内部token
    @FormUrlEncoded
    @POST("sns/oauth2/access_token?")
    Call<String> getWeChatAccessToken(@FieldMap HashMap<String, String> map);

    //获取微信个人信息
    @FormUrlEncoded
    @POST("sns/userinfo?")
    Call<String> getWeChatPersionInfo(@FieldMap HashMap<String, String> map);

    //获取验证码
    @FormUrlEncoded
    @POST("api/sms/send")
    Call<String> getVeriCode(@FieldMap HashMap<String, String> map);

    //检测验证码
    @FormUrlEncoded
    @POST("api/sms/check")
    Call<String> checkoutVeriCode(@FieldMap HashMap<String, String> map);

    //修改密码
    @FormUrlEncoded
    @POST("v1/index/forgetpwd")
    Call<String> modifyPassWord(@FieldMap HashMap<String, String> map);

    //获取H5网页
    @FormUrlEncoded
    @POST("api/index/getH5url")
    Call<String> fetchH5Web(@FieldMap HashMap<String, String> map);

    //获取附近的红包
    @FormUrlEncoded
    @POST("api/baina/index")
    Call<String> fetchNearbyRedpacket(@FieldMap HashMap<String, String> map);

    //获取广告
    @FormUrlEncoded
    @POST("api/baina/get_ad")
    Call<String> getGuangGao(@FieldMap HashMap<String, String> map);

    //获取用户信息
    @FormUrlEncoded
    @POST("api/User/getUserInfo")
    Call<String> getUserInfo(@FieldMap HashMap<String, String> map);

    //获取用户信息
    @FormUrlEncoded
    @POST("api/User/getUserInfo")
    Call<String> fetchUserInfo(@FieldMap HashMap<String, String> map);

    //发红包
    @FormUrlEncoded
    @POST("api/baina/send")
    Call<String> sendRedpacket(@FieldMap HashMap<String, String> map);

    //抢红包
    @FormUrlEncoded
    @POST("api/baina/take")
    Call<String> openRedpacket(@FieldMap HashMap<String, String> map);

    //预览红包
    @FormUrlEncoded
    @POST("api/baina/get_hongbao_detail")
    Call<String> previewRedpacket(@FieldMap HashMap<String, String> map);

    //关注和取消关注
    @FormUrlEncoded
    @POST("api/Userfollow/inFollow")
    Call<String> attentionOrCancel(@FieldMap HashMap<String, String> map);

    //获取个人所有发布红包列表
    @FormUrlEncoded
    @POST("api/baina/getSendLog")
    Call<String> getSendRedPacketRecordList(@FieldMap HashMap<String, String> map);

    //社区红包价值列表
    @FormUrlEncoded
    @POST("api/mywallet/hbg_jiazhi_shu")
    Call<String> redPacketGuValue(@FieldMap HashMap<String, String> map);

    //社区红包券股趋势图
    @FormUrlEncoded
    @POST("api/mywallet/trend_list")
    Call<String> redPacketGuPrice(@FieldMap HashMap<String, String> map);

    //红包券股申请提现
    @FormUrlEncoded
    @POST("api/order/deposit_list")
    Call<String> redPacketGuTiXian(@FieldMap HashMap<String, String> map);

    //获取红包评论列表
    @FormUrlEncoded
    @POST("api/comments/getlist")
    Call<String> getRedPacketCommentList(@FieldMap HashMap<String, String> map);

    //发表评论
    @FormUrlEncoded
    @POST("api/comments/addMsg")
    Call<String> setComment(@FieldMap HashMap<String, String> map);

    //点赞或者踩
    @FormUrlEncoded
    @POST("api/comments/isLike")
    Call<String> setZanOrDislike(@FieldMap HashMap<String, String> map);

    //检测红包密码是否正确
    @FormUrlEncoded
    @POST("api/baina/check_hongbao_pwd")
    Call<String> checkoutPwd(@FieldMap HashMap<String, String> map);

    //获取红包分类列表
    @FormUrlEncoded
    @POST("api/Category/index")
    Call<String> fetchCategoryList(@FieldMap HashMap<String, String> map);

    //微信内部获取预支付id
    @FormUrlEncoded
    @POST("api/pay/get_weixin_prepay_id")
    Call<String> fetchWeiXinPrepayID(@FieldMap HashMap<String, String> map);

    //获取通知
    @FormUrlEncoded
    @POST("api/user/get_new_annoncement")
    Call<String> getNoticeInfo(@FieldMap HashMap<String, String> map);

    //获取积分列表
    @FormUrlEncoded
    @POST("api/task/jifen_log_list")
    Call<String> getJifenList(@FieldMap HashMap<String, String> map);

    //获取积分
    @FormUrlEncoded
    @POST("api/task/get_jifen_stock")
    Call<String> fetchJifen(@FieldMap HashMap<String, String> map);

    //获取支付宝授权
    @FormUrlEncoded
    @POST("api/user/alipay_accredit")
    Call<String> fetchAlipayAuthInfo(@FieldMap HashMap<String, String> map);

    //获取版本号检测信息
    @FormUrlEncoded
    @POST("api/index/version")
    Call<String> checkoutAppVersion(@FieldMap HashMap<String, String> map);

    //上传文件
    @POST("api/common/upload")
    @Multipart
    Call<String> uploadFiles(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

}
