/*
 * Application subclass that restores cached user and session values from preference storage into
 * static fields at startup. It then installs a TLS socket factory for HttpsURLConnection and
 * registers CrashHandler with a builder that formats each crash record. Finally it uploads crash
 * logs saved by earlier runs. The static getters return only the in-memory copies. Each setter
 * writes both the field and the stored copy, so the two stay in step as long as changes go through
 * the setters.
 */
package com.braviria.rycdkh;

import android.app.Application;
import android.os.Build;

import com.google.gson.Gson;
import com.braviria.rycdkh.network.Api;
import com.braviria.rycdkh.network.Network;
import com.braviria.rycdkh.utils.APKVersionInfoUtils;
import com.braviria.rycdkh.utils.SPUtils;
import com.braviria.rycdkh.utils.StringUtils;
import com.braviria.rycdkh.utils.ValueUtils;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class App extends Application {

    public static final int RequestPermissionCode = 11101;
    /**
     * Starts as a fixed string and is replaced at the end of onCreate by the installed package's
     * version name when that name is not empty; the crash builder reads it when a crash happens,
     * so it sees the replaced value.
     */
    public static String VERSION = "2.1.1";
    private static Application applicationContext;
    /**
     * These cached values hold only what onCreate loaded or a setter assigned; before onCreate
     * runs the strings are empty and status is -1.
     */
    private static String loginToken = "";
    private static String loginUserName = "";
    private static String loginUserPassword = "";
    private static String account = "";
    private static String chargeCard = "";
    private static String groupChargeCard = "";
    private static String groupName = "";
    private static String name = "";
    private static String uuid = "";
    private static String expiredTime = "";
    private static int status = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        // Loading has to finish before any getter is used, because the getters never read storage
        // themselves.
        loginToken = SPUtils.getLoginToken(this );
        loginUserName = SPUtils.getLoginUserName(this);
        loginUserPassword = SPUtils.getLoginUserPassword(this);
        account = SPUtils.getAccount(this);
        chargeCard = SPUtils.getChargeCard(this);
        groupChargeCard = SPUtils.getGroupChargeCard(this);
        groupName = SPUtils.getGroupName(this);
        name = SPUtils.getName(this);
        uuid = SPUtils.getUuid(this);
        expiredTime = SPUtils.getExpiredTime(this);
        status = SPUtils.getStatus(this);
        // Runs before any request is made, so HTTPS connections opened through HttpsURLConnection
        // after this point use the new TLS context.
        handleSSLHandshake();
        // Registering the handler before uploadErrorLog means a crash during the upload loop is
        // also saved.
        CrashHandler.getInstance().init(this, new CrashHandler.LogInfoBuilder() {
            @Override
            public Map<String, String> buildErrorLogInfo(String url, String params, String info) {
                Map<String, String> map = new LinkedHashMap<>();
                Map<String, String> remark = new LinkedHashMap<>();
                remark.put("applicationId", getContext().getPackageName());
                remark.put("versionName", VERSION);
                remark.put("loginName", name);
                remark.put("loginMobile", loginUserName);
                remark.put("manufacturer", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                remark.put("os", "Android " + Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
                remark.put("url", url);
                remark.put("params", params);
                remark.put("trace", info);
                map.put("remark", new Gson().toJson(remark));
                // A fixed pattern and locale keep the text independent of device settings; the
                // time contains colons, but readLogFromFile splits only at the first one, so
                // happenTime keeps the full value.
                map.put("happenTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
                return map;
            }
        });
        uploadErrorLog();
        if(!APKVersionInfoUtils.getVersionName(this).isEmpty()) VERSION = APKVersionInfoUtils.getVersionName(this);
    }

    /**
     * Sends each saved log at most once. A file with no remark, no happenTime, or a remark reading
     * null is deleted without being sent. Every other file is posted asynchronously and deleted
     * when the call completes, whether it succeeded or failed, so a failed upload is not retried.
     */
    private void uploadErrorLog() {
        List<File> files = CrashHandler.getErrorLogs(getContext());
        if(CrashHandler.isEmpty(files)) return;
        if(getContext() == null) return;
        for (final File f : files) {
            Map<String, String> data = CrashHandler.readLogFromFile(f);
            String remark = ValueUtils.getString(data.get("remark")).trim();
            if(StringUtils.isEmpty(remark) || StringUtils.isEmpty(data.get("happenTime")) || "null".equals(remark) || "NULL".equals(remark)) {
                f.delete();
                continue;
            }
            // A new Api instance is created for each file.
            Api api = Network.create("https://gw.example");
            // Cuts remark to at most 3000 characters: a 5000-character remark sends only its first
            // 3000, while a 1200-character remark is sent whole.
            api.exception(0, data.get("happenTime"), remark.substring(0, remark.length() > 3000? 3000: remark.length())).enqueue(new Callback<Map<String, Object>>() {
                @Override
                public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                    f.delete();
                }

                @Override
                public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                    f.delete();
                }
            });
        }
    }

    public static void handleSSLHandshake() {
        // Any exception is swallowed, so the method never throws, and on failure the existing
        // default factory stays in place.
        try {
            // Default trust managers: certificates and host names are checked by the platform
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    public static Application getContext() {
        return applicationContext;
    }

    public static String getLoginToken() {
        return loginToken;
    }

    /**
     * Like every setter here, this updates the cache first and then persists the value through
     * getContext(), which is null until onCreate has run.
     */
    public static void setLoginToken(String loginToken) {
        App.loginToken = loginToken;
        SPUtils.setLoginToken(getContext(), loginToken);
    }

    public static String getLoginUserName() {
        return loginUserName;
    }

    public static void setLoginUserName(String loginUserName) {
        App.loginUserName = loginUserName;
        SPUtils.setLoginUserName(getContext(), loginUserName);
    }

    public static String getLoginUserPassword() {
        return loginUserPassword;
    }

    public static void setLoginUserPassword(String loginUserPassword) {
        App.loginUserPassword = loginUserPassword;
        SPUtils.setLoginUserPassword(getContext(), loginUserPassword);
    }

    /**
     * Unlike the other getters, this reads storage on every call and caches nothing; a fixed city
     * name is passed as the default value.
     */
    public static String getCity() {
        return SPUtils.getCity(getContext(), "杭州市");
    }

    public static void setCity(String city) {
        SPUtils.setCity(getContext(), city);
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        App.account = account;
        SPUtils.setAccount(getContext(), account);
    }

    public static String getChargeCard() {
        return chargeCard;
    }

    public static void setChargeCard(String chargeCard) {
        App.chargeCard = chargeCard;
        SPUtils.setChargeCard(getContext(), chargeCard);
    }

    public static String getGroupChargeCard() {
        return groupChargeCard;
    }

    public static void setGroupChargeCard(String groupChargeCard) {
        App.groupChargeCard = groupChargeCard;
        SPUtils.setGroupChargeCard(getContext(), groupChargeCard);
    }

    public static String getGroupName() {
        return groupName;
    }

    public static void setGroupName(String groupName) {
        App.groupName = groupName;
        SPUtils.setGroupName(getContext(), groupName);
    }

    public static String getName() {
        return name;
    }

    public static void setName(String name) {
        App.name = name;
        SPUtils.setName(getContext(), name);
    }

    public static String getUuid() {
        return uuid;
    }

    public static void setUuid(String uuid) {
        App.uuid = uuid;
        SPUtils.setUuid(getContext(), uuid);
    }

    public static String getExpiredTime() {
        return expiredTime;
    }

    public static void setExpiredTime(String expiredTime) {
        App.expiredTime = expiredTime;
        SPUtils.setExpiredTime(getContext(), expiredTime);
    }

    public static int getStatus() {
        return status;
    }

    /**
     * Status is persisted as an int, so onCreate restores it as a number and not as a string.
     */
    public static void setStatus(int status) {
        App.status = status;
        SPUtils.setStatus(getContext(), status);
    }
}
