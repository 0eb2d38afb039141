/*
 * Fluent wrapper around one shared OkHttpClient for calling the backend. A caller builds a fresh
 * instance with builder(), calls url(), adds params and headers, picks get() or post(), and
 * finishes with sync() or async(). url must be set before get or post because both read it, while
 * headers are applied only at sync or async time. The static clients are created lazily under a
 * class lock and shared by all instances, whereas params, headers and the timeout override live on
 * the instance. Network availability is checked before each send, and async failures become coded
 * messages via ErrorCodeMapper.
 */
package com.limelight.moonlight.utils;

import com.alibaba.fastjson.JSON;
import com.limelight.App;
import com.limelight.LimeLog;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    /**
     * Built once by the first init() and reused by every instance; it is volatile for the
     * double-checked locking in init().
     */
    private static volatile OkHttpClient okHttpClient;
    /**
     * Copy of okHttpClient with connection retry turned on, made lazily in getClient() the first
     * time an instance asks for it.
     */
    private static volatile OkHttpClient okHttpClientRetry;

    /**
     * Read when the shared client is first built and again in getClient() to choose between the
     * two clients.
     */
    private boolean useRetryOnConnectionFailure = false;

    /**
     * The raw LinkedHashMaps keep insertion order, so query strings, form fields and headers go
     * out in the order they were added.
     */
    private Map paramMap;
    private Map headerMap;
    private Request.Builder request;
    private String url;

    /**
     * 可选：单次请求超时（秒）。
     *
     * 说明：
     * - 可通过 {@link #builder(int)} 传入超时时间，在同步/异步请求中使用。
     * - 为了避免影响全局默认超时策略，这里在每次 sync/async 调用时按需构造派生 client。
     */
    private Integer requestTimeoutSeconds = null;

    private OkHttpUtils() {
        this.init();
    }

    /**
     * A zero or negative timeout leaves the override null, so the shared 60 s connect/write and
     * 300 s read timeouts apply.
     */
    private OkHttpUtils(int requestTimeoutSeconds) {
        this.init();

        // 仅记录“单次请求超时”的覆盖值；不修改全局网络状态。
        if (requestTimeoutSeconds > 0) {
            this.requestTimeoutSeconds = requestTimeoutSeconds;
        }
    }

    private void init(){
        if (okHttpClient == null) {
            synchronized (OkHttpUtils.class) {
                if (okHttpClient == null) {

                    //构建一个SSL
                    final TrustManager[] trustManagers = buildTrustManagers();

                    // Only the first instance reaches this block, so its
                    // useRetryOnConnectionFailure value, false at construction, fixes the shared
                    // client's retry setting.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            //设置连接超时时长
                            .connectTimeout(60, TimeUnit.SECONDS)
                            //设置写超时时长
                            .writeTimeout(60, TimeUnit.SECONDS)
                            //设置读超时时长
                            .readTimeout(300, TimeUnit.SECONDS)
                            //使用系统默认证书校验
                            .sslSocketFactory(createSSLSocketFactory(trustManagers),(X509TrustManager)trustManagers[0])
                            .retryOnConnectionFailure(useRetryOnConnectionFailure)//连接失败后不进行重试
                            .addInterceptor(new TokenInterceptor());
                    okHttpClient = builder.build();
                }
            }
        }
        //头部添加UA
        addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
    }

    public static OkHttpUtils builder(){
        return new OkHttpUtils();
    }

    /**
     * 构造带“单次请求超时（秒）”的 Builder。
     *
     * @param requestTimeoutSeconds 单次请求的超时（秒），作用于 connect/write/read，
     *                              不影响全局默认超时策略。
     * @return OkHttpUtils
     */
    public static OkHttpUtils builder(int requestTimeoutSeconds){
        return new OkHttpUtils(requestTimeoutSeconds);
    }

    public OkHttpUtils url(String url){
        // The path is appended to the base (the backend, unless the system property backend.url
        // names another), so pass one starting with a slash. Call this before get() or post().
        this.url = System.getProperty("backend.url", "https://backend.example:18080") + url;
        return this;
    }

    /**
     * A null value throws, but the map is created first, so a rejected first call leaves an empty
     * map behind.
     */
    public OkHttpUtils addParam(String key, String value){
        if(null == paramMap){
            paramMap = new LinkedHashMap(16);
        }
        if(value != null) {
            paramMap.put(key, value);
        }else{
            throw new IllegalArgumentException("参数value不能为null！" + "key: " + key);
        }
        return this;
    }

    /**
     * A later value for an existing key replaces the earlier one, so a caller can override the
     * User-Agent set in init().
     */
    public OkHttpUtils addHeader(String key,String value){
        if(null == headerMap){
            headerMap = new LinkedHashMap(16);
        }
        headerMap.put(key,value);
        return this;
    }

    public OkHttpUtils get(){
        request = new Request.Builder().get();
        StringBuilder urlBuilder = new StringBuilder(url);
        if (null != paramMap){
            urlBuilder.append("?");
            try{
                // Each key and value is URL-encoded as UTF-8; for example, a=1 and b="x y" become
                // ?a=1&b=x+y& before the trailing character is trimmed.
                for (Map.Entry<String,String> entry:(Set<Map.Entry<String,String>>)paramMap.entrySet()){
                    urlBuilder.append(URLEncoder.encode(entry.getKey(),"utf-8"))
                            .append("=").append(URLEncoder.encode(entry.getValue(),"utf-8"))
                            .append("&");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Removes the last '&', or the lone '?' when the map exists but is empty, which leaves
            // the bare url.
            urlBuilder.deleteCharAt(urlBuilder.length()-1);
        }
        request.url(urlBuilder.toString());
        return this;
    }

    public OkHttpUtils post(boolean json){

        RequestBody requestBody;
        if(json){
            // With no params, the JSON body is an empty string, not {}.
            String jsonParams = "";
            if(null != paramMap){
                jsonParams = JSON.toJSONString(paramMap);
            }
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    ,jsonParams);
        }else{
            FormBody.Builder formBody = new FormBody.Builder();
            if(null != paramMap){
                for (Map.Entry<String,String> entry:(Set<Map.Entry<String,String>>)paramMap.entrySet()){
                    String value = entry.getValue();
                    if (value == null) {
                        value = "";
                    }
                    formBody.add(entry.getKey(), value);
                }
            }
            requestBody = formBody.build();
        }
        // POST keeps the url without a query string, and params travel only in the body.
        request = new Request.Builder()
                .post(requestBody).url(url);
        return this;
    }

    /**
     * Returns the response body as text, or a message starting with 请求失败 when offline or on
     * IOException, which is caught rather than thrown. It blocks the calling thread.
     */
    public String sync(){
        if (!ensureNetworkAvailable(null, "请求失败：无可用网络")) {
            return "请求失败：无可用网络";
        }
        setHeader(request);
        try {
            Response response = getClient().newCall(request.build()).execute();
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "请求失败：" + e.getMessage();
        }
    }

    public void async(ICallBack callBack){
        // When offline, onFailure is called at once on the calling thread with a null Call, and
        // nothing is sent.
        if (!ensureNetworkAvailable(callBack, "当前无网络连接，请检查后重试 [E1006]")) {
            return;
        }
        setHeader(request);
        // 记录相对路径用于日志（不含域名）。
        String requestPathForLog = request.build().url().encodedPath();
        // Callbacks run on OkHttp's dispatcher threads, not on the caller's thread.
        getClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(call, sanitizeNetworkError(requestPathForLog, "connect", e));
            }
            @Override
            public void onResponse(Call call, Response response) {
                String jsonString;
                try {
                    jsonString = response.body() != null ? response.body().string() : "";
                } catch (Throwable t) {
                    // 读取响应体失败时转为失败回调。
                    callBack.onFailure(call, sanitizeNetworkError(requestPathForLog, "read-body", t));
                    return;
                }

                try {
                    // If onSuccessful throws, onFailure is invoked afterwards for the same call,
                    // so a callback may see both.
                    callBack.onSuccessful(call, jsonString);
                } catch (Throwable t) {
                    // 回调内抛出的异常同样转为失败回调。
                    callBack.onFailure(call, sanitizeNetworkError(requestPathForLog, "callback", t));
                }
            }
        });
    }

    /**
     * Only the path, not the host or query, reaches the log; the caller gets the ErrorCodeMapper
     * text and code instead of the raw message.
     */
    private static String sanitizeNetworkError(String requestPathForLog, String stage, Throwable throwable) {
        String safeMsg = throwable != null ? String.valueOf(throwable.getMessage()) : "null";
        LimeLog.debug("[WARNING] OkHttp " + stage + " failed path=" + requestPathForLog + " err=" + safeMsg);
        return ErrorCodeMapper.formatNetworkMessage(throwable);
    }

    public interface ICallBack{
        void onFailure(Call call, String errMsg);
        void onSuccessful(Call call, String response);
    }

    /**
     * Header 设置
     * @param request request
     */
    private void setHeader(Request.Builder request){
        // Headers are copied into the builder only at this point, so headers added after get() or
        // post() still apply.
        if(null != headerMap){
            try{
                for (Map.Entry<String,String> entry:(Set<Map.Entry<String,String>>)headerMap.entrySet()){
                    request.addHeader(entry.getKey(),entry.getValue());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static SSLSocketFactory createSSLSocketFactory(TrustManager[] trustManagers) {
        SSLSocketFactory sSLSocketFactory = null;
        try {
            // Initialised with the platform default trust managers; on failure, the stack trace is
            // printed and null is returned.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            sSLSocketFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sSLSocketFactory;
    }

    private static TrustManager[] buildTrustManagers() {
        try {
            // Initialising with a null KeyStore loads the system default trust store, and any
            // failure becomes an IllegalStateException thrown out of init().
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the connectivity state from NetworkUtils; the callback is notified only when offline
     * and present, with a default text if message is null.
     */
    private boolean ensureNetworkAvailable(ICallBack callBack, String message) {
        boolean connected = NetworkUtils.isNetworkConnected(App.getContext());
        if (!connected && callBack != null) {
            callBack.onFailure(null, message != null ? message : "网络不可用 [E1006]");
        }
        return connected;
    }

    private OkHttpClient getClient() {
        OkHttpClient base = okHttpClient;
        // Double-checked creation of the retry client, derived from the shared client so that it
        // keeps its interceptor and TLS settings.
        if (useRetryOnConnectionFailure && okHttpClientRetry == null) {
            synchronized (OkHttpUtils.class) {
                if (okHttpClientRetry == null) {
                    okHttpClientRetry = okHttpClient.newBuilder().retryOnConnectionFailure(true).build();
                }
            }
        }

        OkHttpClient selected = useRetryOnConnectionFailure ? okHttpClientRetry : base;

        // 如果调用方显式传入了单次请求超时，则在不污染全局 client 的前提下派生 client。
        if (requestTimeoutSeconds != null) {
            // The override replaces all three timeouts; for example, builder(10) gives 10 s
            // connect, write and read on a throwaway client and leaves the shared client
            // unchanged.
            return selected.newBuilder()
                    .connectTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
                    .build();
        }

        return selected;
    }
}
