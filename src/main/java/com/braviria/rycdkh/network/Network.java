/*
 * Builds the Retrofit clients for Api. getRetrofit lazily creates one shared OkHttpClient with
 * 30-second timeouts and a token-adding interceptor, plus a twin of it without the token. It
 * caches a Retrofit that is rebuilt only when the effective base URL changes. create returns an
 * Api on the token client, and createLogin returns one on the tokenless twin.
 */
package com.braviria.rycdkh.network;

import com.braviria.rycdkh.App;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Network {

    private static String baseUrl;
    private static CookieInterceptor interceptor = new CookieInterceptor(true);
    private static OkHttpClient client;
    // The same client without the login token, for the calls createLogin makes
    private static OkHttpClient loginClient;
    private static Retrofit retrofit;

    public static Api create(String baseUrl) {
        return getRetrofit(baseUrl).create(Api.class);
    }

    public static Api createLogin(String baseUrl) {
        // getRetrofit runs before loginClient is read, so the twin exists even on the very first
        // call; the cached retrofit itself is left unchanged.
        return getRetrofit(baseUrl).newBuilder().client(loginClient).build().create(Api.class);
    }

    /**
     * 返回Retrofit
     *
     * @param baseUrl 服务器地址
     */
    private static Retrofit getRetrofit(String baseUrl) {

        // server.url, when set, points every call at that server in place of the code's own hosts
        baseUrl = System.getProperty("server.url", baseUrl);
        // The lock makes concurrent first calls share a single client, and it keeps the retrofit
        // and baseUrl fields updated together.
        synchronized (Network.class){
        if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(interceptor)
                        .build();
                OkHttpClient.Builder loginBuilder = client.newBuilder();
                // Index 0 holds the token interceptor copied from client. Replacing it drops the
                // header while the timeouts and other settings stay shared.
                loginBuilder.interceptors().set(0, new CookieInterceptor(false));
                loginClient = loginBuilder.build();
            }

            if (retrofit == null || !baseUrl.equals(Network.baseUrl)) {
                Network.baseUrl = baseUrl;
                retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
            }
        }
        return retrofit;
    }

    /**
     * 为请求添加登录令牌，非200响应时重试一次
     */
    private static class CookieInterceptor implements Interceptor {
        private final boolean isToken;

        CookieInterceptor(boolean isToken) {
            this.isToken = isToken;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // A request goes out at most twice. If the first reply is 500 and the second is 200,
            // the 200 is returned; if both are 500, the second 500 is returned as it is.
            Response response = chain.proceed(getRequestByWithCookie(chain));
            if (response.code() == 200) {
                return response;
            } else {
                // The first response is closed so that its connection is released before the
                // second attempt.
                response.close();
                return chain.proceed(getRequestByWithCookie(chain));
            }
        }

        private Request getRequestByWithCookie(Chain chain) {

            Request.Builder builder = chain.request().newBuilder();

            if (isToken) {
                // The token is read from App on every attempt, so a token stored by a re-login
                // applies to later requests without rebuilding the client.
                builder.addHeader("authToken", App.getLoginToken());
            }
            return builder.build();
        }
    }
}
