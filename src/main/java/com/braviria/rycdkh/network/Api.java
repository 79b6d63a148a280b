/*
 * Declares the charging-station backend's HTTP endpoints as a Retrofit interface, which Network
 * turns into a working client through create or createLogin. Every endpoint is a POST whose JSON
 * reply Gson maps into a plain Map, so callers read fields such as code, msg and result by key
 * rather than through typed beans. The Observable methods are consumed through RxJava, usually
 * with a ConsumerNext that branches on the code field. Only exception returns a Call, which the
 * caller executes or enqueues itself outside any Rx chain.
 */
package com.braviria.rycdkh.network;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Most parameters travel in the query string. Only the methods marked FormUrlEncoded put their
 * Field values into a form body: the passwords in login, loginV2, modifyPwd and modifyPwdBefore.
 * Retrofit drops a query parameter whose value is null, so passing null for the boxed type in
 * parkList, or for the Double coordinates in collectParkListDetail, leaves that parameter out
 * entirely. Primitive int and double parameters are always sent. The Object param in parkList is
 * written as its toString, and uploadImg sends its RequestBody unchanged as the whole request
 * body.
 */
public interface Api {

    /**
     * Holds the default server address that callers pass to Network.create and
     * Network.createLogin; ConsumerNext passes it for its re-login call as well.
     */
    interface ServersUrl {
        /**
         * This is only a default. Network.getRetrofit replaces whatever base URL it receives with
         * the server.url system property when that property is set. It then rebuilds its cached
         * Retrofit whenever the effective URL differs from the last one used.
         */
        String BASE_URL = "https://api.example";
    }

    //登录
    @FormUrlEncoded
    @POST("/chargeWorker/login")
    Observable<Map<String,Object>> login(@Query("mobile") String mobile,
                                                    @Field("pwd") String pwd);

    //登录 V2
    @FormUrlEncoded
    @POST("/chargeWorker/loginV2")
    Observable<Map<String,Object>> loginV2(@Query("mobile") String mobile,
                                           @Field("pwd") String pwd);

    //收藏的充电站列表
    @POST("/park/collectParkList")
    Observable<Map<String,Object>> collectParkList();

    //收藏的充电站列表详情
    @POST("/park/collectParkListDetail")
    Observable<Map<String,Object>> collectParkListDetail(@Query("longitude") Double longitude,
                                                                       @Query("latitude") Double latitude);

    //根据条件查询充电站
    @POST("/park/list")
    Observable<Map<String,Object>> parkList(@Query("pageSize") int pageSize,
                                            @Query("pageNum") int pageNum,
                                            @Query("city") String city,
                                            @Query("longitude") double longitude,
                                            @Query("latitude") double latitude,
                                            @Query("type") Integer type,
                                            @Query("param") Object param);

    //获取充电站详情
    @POST("/park/parkOne")
    Observable<Map<String,Object>> parkOne(@Query("longitude") double longitude,
                                           @Query("latitude") double latitude,
                                           @Query("uuid") String uuid);

    //收藏充电站
    @POST("/park/collectPark")
    Observable<Map<String,Object>> collectPark(@Query("parkUuid") String parkUuid,
                                               @Query("type") int type);

    //根据车牌号查询信息
    @POST("/charge/searchCarCode")
    Observable<Map<String,Object>> searchCarCode(@Query("carCode") String carCode);

    //开始充电
    @POST("/charge/charge")
    Observable<Map<String,Object>> charge(@Query("pileNum") String pileNum,
                                          @Query("pileParkNum") String pileParkNum,
                                          @Query("carCode") String carCode);

    //插枪开始充电
    @POST("/charge/beginCharge")
    Observable<Map<String,Object>> beginCharge(@Query("pileNum") String pileNum);

    //结束充电
    @POST("/charge/endChargeByPileNum")
    Observable<Map<String,Object>> endChargeByPileNum(@Query("pileNum") String pileNum);

    //充电轮询
    @POST("/charge/chargePolling")
    Observable<Map<String,Object>> chargePolling(@Query("pileNum") String pileNum,
                                                 @Query("status") int status);

    //充电中信息
    @POST("/charge/charging")
    Observable<Map<String,Object>> charging(@Query("uuid") String uuid);

    //获取订单详细
    @POST("/charge/queryOne")
    Observable<Map<String,Object>> queryOne(@Query("uuid") String uuid);

    //获取订单详细
    @POST("/charge/chargeOrderOne")
    Observable<Map<String,Object>> chargeOrderOne(@Query("uuid") String uuid);

    //获取充电订单列表
    @POST("/charge/queryChargeListPage")
    Observable<Map<String,Object>> queryChargeListPage(@Query("pageSize") int pageSize,
                                                       @Query("pageNum") int pageNum,
                                                       @Query("orderType") int orderType);

    //获取我的->意见反馈列表
    @POST("/chargeWorker/getListSuggestion")
    Observable<Map<String,Object>> getListSuggestion(@Query("pageSize") int pageSize,
                                                     @Query("pageNum") int pageNum);

    //获取我的->意见反馈详情
    @POST("/chargeWorker/getOneSuggestion")
    Observable<Map<String,Object>> getOneSuggestion(@Query("uuid") String uuid);

    //添加反馈意见
    @POST("/chargeWorker/addSuggestion")
    Observable<Map<String,Object>> addSuggestion(@Query("type") String type,
                                                 @Query("imageStr") String imageStr,
                                                 @Query("content") String content);

    //修改密码
    @FormUrlEncoded
    @POST("/chargeWorker/modifyPwd")
    Observable<Map<String,Object>> modifyPwd(@Field("pwdOld") String pwdOld,
                                             @Field("pwdNew") String pwdNew);

    //充电站列表查询城市列表
    @POST("/park/cityList")
    Observable<Map<String,Object>> cityList();

    //根据城市查询区域列表
    @POST("/park/districtList")
    Observable<Map<String,Object>> districtList(@Query("city") String city);

    //充电站充电桩
    @POST("/park/pile")
    Observable<Map<String,Object>> pile(@Query("pileParkId") String pileParkId,
                                        @Query("pileType") int pileType,
                                        @Query("pageSize") int pageSize,
                                        @Query("pageNum") int pageNum);

    //上传图片
    @POST("/upload/img")
    Observable<Map<String,Object>> uploadImg(@Body RequestBody fileBody);

    //版本更新
    @POST("/chargeWorker/checkUpdate")
    Observable<Map<String,Object>> checkUpdate(@Query("source") int source,
                                               @Query("type") int type,
                                               @Query("version") String version);

    //按账号修改密码
    @FormUrlEncoded
    @POST("/chargeWorker/modifyPwdBefore")
    Observable<Map<String,Object>> modifyPwdBefore(@Field("pwdOld") String pwdOld,
                                             @Field("pwdNew") String pwdNew,
                                             @Query("account") String account);

    //发送日志给后台
    @POST("/upload/exception")
    Call<Map<String,Object>> exception(@Query("type") int type,
                                       @Query("happenTime") String happenTime,
                                       @Query("remark") String remark);
}
