/*
 * Builds and sends the app's backend HTTP calls. Each public method picks a URL from prefixes
 * chosen once per build environment, packs its arguments into a string map and hands it to
 * doRequest. doRequest adds a timestamp and, when one is held, the token header from TokenManager,
 * then posts the map as a URL-encoded form asynchronously on a fresh LiteHttp client. Replies come
 * back through handleHttpResult, which logs the body, turns a token-expired result code into a
 * token refresh plus onFailure, and passes every other reply to onSuccess as raw text. Callers
 * reach the single shared instance through getInstance and parse the reply string themselves.
 */
package com.jalrodex.business.service.io.network;

import android.text.TextUtils;

import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.socks.library.KLog;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.managers.TokenManager;
import com.jalrodex.business.service.models.Token;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.utils.GsonHelper;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TripLogicManager {

    /**
     * Base addresses fixed once in the constructor from the app_env string resource; every request
     * URL is one of these with a path appended, so an empty prefix leaves only the bare path.
     */
    private final String URL_PREFIX_WORKER;
    private final String URL_PREFIX_ORDERS;
    private final String URL_PREFIX_USER;
    private final String URL_USER_TOKEN;
    private final String URL_PREFIX_UPDATE;
    private final String URL_PREFIX_MSG_UPLOAD;
    /**
     * Lazily created shared instance; see getInstance.
     */
    private static TripLogicManager instance;

    private TripLogicManager() {
        // 初始化后台请求地址
        String env = ServiceUtils.getString(R.string.app_env);
        // Each environment gives its own hosts and ports; DEV and EXP leave the update prefix
        // empty, and DEV also the message-upload prefix, so calls built on them post to a bare
        // relative path such as apk/getLatestAppPatch.action.
        if (Constants.Env.DEV.equals(env)) {
            URL_PREFIX_WORKER = "http://api.dev-server.example:18081/worker/";
            URL_PREFIX_ORDERS = "http://api.dev-server.example:18081/orders/";
            URL_PREFIX_USER = "http://api.dev-server.example:18081/user/";
            URL_USER_TOKEN = "http://api.dev-server.example:18081/byingcar/token";
            URL_PREFIX_UPDATE = "";
            URL_PREFIX_MSG_UPLOAD = "";
        } else if (Constants.Env.TES.equals(env)) {
            URL_PREFIX_WORKER = "http://api.dev-server.example:18083/worker/";
            URL_PREFIX_ORDERS = "http://api.dev-server.example:18083/orders/";
            URL_PREFIX_USER = "http://api.dev-server.example:18083/user/";
            URL_USER_TOKEN = "http://api.dev-server.example:18087/byingcar/token";
            URL_PREFIX_UPDATE = "http://api.dev-server.example:18083/rest/";
            URL_PREFIX_MSG_UPLOAD = "http://api.dev-server.example:18088/rest/";
        } else if (Constants.Env.OFFICE.equals(env)) {
            URL_PREFIX_WORKER = "http://lb.office-server.example:8081/worker/";
            URL_PREFIX_ORDERS = "http://lb.office-server.example:8081/orders/";
            URL_PREFIX_USER = "http://lb.office-server.example:8081/user/";
            URL_USER_TOKEN = "http://lb.office-server.example:8081/byingcar/token";
            URL_PREFIX_UPDATE = "http://lb.office-server.example:8081/rest/";
            URL_PREFIX_MSG_UPLOAD = "http://lb.office-server.example:8084/rest/";
        } else if (Constants.Env.EXP.equals(env)) {
            URL_PREFIX_WORKER = "http://api.exp-server.example:19091/worker/";
            URL_PREFIX_ORDERS = "http://api.exp-server.example:19091/orders/";
            URL_PREFIX_USER = "http://api.exp-server.example:19091/user/";
            URL_USER_TOKEN = "http://api.exp-server.example:18083/byingcar/token";
            URL_PREFIX_UPDATE = "";
            URL_PREFIX_MSG_UPLOAD = "http://api.exp-server.example:19093/rest/";
        } else {
            // An env value matching none of the known constants blanks every prefix, so sendSms,
            // for example, would post to just sendmsg.
            URL_PREFIX_WORKER = "";
            URL_PREFIX_ORDERS = "";
            URL_PREFIX_USER = "";
            URL_USER_TOKEN = "";
            URL_PREFIX_UPDATE = "";
            URL_PREFIX_MSG_UPLOAD = "";
        }
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner one stops two threads that both saw null from each building one.
     */
    public static TripLogicManager getInstance() {
        if (instance == null) {
            synchronized (TripLogicManager.class) {
                if (instance == null) {
                    instance = new TripLogicManager();
                }
            }
        }
        return instance;
    }

    //发送验证码
    public void sendSms(String phone, LogicCallback callback) {
        // Single-parameter calls go through the four-argument doRequest overload, which wraps the
        // pair in a map.
        String url = URL_PREFIX_WORKER + "sendmsg";
        doRequest(url, callback, "phone", phone);
    }

    //注册账户
    public void register(String phone, String pwd, String vin, LogicCallback callback) {
        String url = URL_PREFIX_WORKER + "register";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("phone", phone);
        hashMap.put("password", pwd);
        hashMap.put("vin", vin);

        doRequest(url, callback, hashMap);
    }

    //登陆
    public void login(String phone, String pwd, LogicCallback logicCallback) {
        String url = URL_PREFIX_WORKER + "login";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("phone", phone);
        hashMap.put("password", pwd);

        doRequest(url, logicCallback, hashMap);
    }

    //登陆V2
    public void loginV2(String phone, String pwd, LogicCallback logicCallback) {
        // Same fields as login, sent to the loginV2 path instead.
        String url = URL_PREFIX_WORKER + "loginV2";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("phone", phone);
        hashMap.put("password", pwd);

        doRequest(url, logicCallback, hashMap);
    }

    //查找是否登录
    public void checkLoginState(String workerHxAccount, LogicCallback logicCallback) {
        String url = URL_PREFIX_WORKER + "checkLogin";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("hxAccount", workerHxAccount);
        doRequest(url, logicCallback, hashMap);
    }


    //查询用户
    public void findUser(long userId, LogicCallback callback) {
        String url = URL_PREFIX_WORKER + "find";
        HashMap<String, String> hashMap = new HashMap<>();
        // Long ids are turned into text by string concatenation, so 42 becomes "42"; the same
        // pattern serves workerId and the other numeric fields below.
        hashMap.put("id", "" + userId);
        doRequest(url, callback, hashMap);
    }

    // 用户根据环信用户名查询
    public void findUserByHXAccount(String account, LogicCallback logicCallback) {
        // Unlike the worker lookups, this one goes to the user prefix and sends the account under
        // the hxAccountService key.
        String url = URL_PREFIX_USER + "findByHxAccountService";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("hxAccountService", account);

        doRequest(url, logicCallback, hashMap);
    }

    //工作人员根据环信用户名查询
    public void findWorkerByHXAccount(String account, LogicCallback callback) {
        String url = URL_PREFIX_WORKER + "findByHxAccount";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("hxAccount", account);
        doRequest(url, callback, hashMap);
    }

    //查看手机是否注册
    public void isPhoneRegister(String phone, LogicCallback callback) {
        String url = URL_PREFIX_WORKER + "isRegister";
        doRequest(url, callback, "phone", phone);
    }

    //修改密码
    public void modifyPassword(String phone, String password, String vin, LogicCallback callback) {
        String url = URL_PREFIX_WORKER + "modifyPwd";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("phone", phone);
        hashMap.put("password", password);
        hashMap.put("vin", vin);

        doRequest(url, callback, hashMap);
    }

    //用户根据云通讯用户名查询
    public void findUserByYTXAccount(String account, LogicCallback callback) {
        String url = URL_PREFIX_USER + "findByVoipAccountService";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("voipAccountService", account);
        doRequest(url, callback, hashMap);
    }

    // 工作人员查看自己的所有预约信息
    public void getWorkerAppointmentList(long workerId, LogicCallback callback) {
        String url = URL_PREFIX_ORDERS + "findByWorkerId";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("workerId", "" + workerId);
        doRequest(url, callback, hashMap);
    }

    // 工作人员根据订单状态查看自己的所有预约信息
    public void getWorkerAppointmentListByStatus(long workerId, String status, LogicCallback callback) {
        String url = URL_PREFIX_ORDERS + "findByWorkerIdAndStatus";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("workerId", "" + workerId);
        hashMap.put("status", status);
        doRequest(url, callback, hashMap);
    }

    // 工作人员修改订单状态
    public void modifyAppointmentStatus(String orderId, String status, LogicCallback callback) {
        String url = URL_PREFIX_ORDERS + "updateStatus";
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("orderId", orderId);
        hashMap.put("status", status);
        doRequest(url, callback, hashMap);
    }

    // 用户新建预约
    public void addAppointment(String type, long userId, long workerId, String workerName, String workerCarNumber,
                               String userName, String status, double km, int amOrpm, String memo, long appointmentTime, LogicCallback callback) {
        // Eleven values are sent; numbers become text by concatenation, so km 12.5 gives "12.5"
        // and amOrpm 1 gives "1".
        String url = URL_PREFIX_ORDERS + "add";

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("type", type);
        hashMap.put("userId", "" + userId);
        hashMap.put("workerId", "" + workerId);
        hashMap.put("appointmentTime", "" + appointmentTime);
        // Only workerName is normalised: a null or empty name is sent as an empty string, while
        // the other string arguments go into the map as given.
        hashMap.put("workerName", TextUtils.isEmpty(workerName) ? "" : workerName);
        hashMap.put("workerCarNumber", workerCarNumber);
        hashMap.put("memo", memo);
        hashMap.put("km", "" + km);
        hashMap.put("userName", userName);
        hashMap.put("amorpm", "" + amOrpm);
        hashMap.put("status", status);
        doRequest(url, callback, hashMap);
    }

    // 获取当前用户token
    public void fetchUserToken(LogicCallback callback) {
        // Sends an empty map, so the body holds only the timestamp that doRequest adds, plus the
        // token header if one is already held.
        doRequest(URL_USER_TOKEN, callback, new HashMap<String, String>());
    }

    /**
     * Short form without zoom or size; both overloads post to the same getMapByLocation path.
     */
    public void getMapScreenShot(double lat, double lon, LogicCallback callback) {
        String url = URL_PREFIX_USER + "getMapByLocation";
        HashMap<String, String> hashMap = new HashMap<>();
        // Coordinates are joined with a comma in lat,lon order using Java's double formatting, so
        // 31.2 and 121.5 give "31.2,121.5".
        String location = lat + "," + lon;
        hashMap.put("location", location);
        doRequest(url, callback, hashMap);
    }

    // 获取地图截图
    public void getMapScreenShot(double lat, double lon, int zoom, int size, LogicCallback callback) {
        String url = URL_PREFIX_USER + "getMapByLocation";
        HashMap<String, String> hashMap = new HashMap<>();
        String location = lat + "," + lon;
        hashMap.put("location", location);
        hashMap.put("zoom", "" + zoom);
        // A single size value is sent as a square, so 300 becomes "300*300".
        hashMap.put("size", size + "*" + size);
        doRequest(url, callback, hashMap);
    }

    //更新补丁
    public void checkUpgradePatch(String channelId, String packageName, String packageVersion, LogicCallback callback) {
        String url = URL_PREFIX_UPDATE + "apk/getLatestAppPatch.action";
        HashMap<String, String> params = new HashMap<>();
        params.put("channelId", channelId);
        params.put("packageName", packageName);
        params.put("packageVersion", packageVersion);
        doRequest(url, callback, params);
    }

    // 上传消息
    public void uploadMessage(long fromId, String fromName, String fromHxAccount, long toId, String toName,
                              String toHxAccount, int messageFlow, long timeStamp, int contentType, String content,
                              LogicCallback callback) {
        String url = URL_PREFIX_MSG_UPLOAD + "msg/msgUpload";

        HashMap<String, String> hashMap = new HashMap<>();
        // Every value goes through String.valueOf, so a null name, account or content is sent as
        // the text "null" rather than left out.
        hashMap.put("fid", String.valueOf(fromId));
        hashMap.put("fn", String.valueOf(fromName));
        hashMap.put("fha", String.valueOf(fromHxAccount));
        hashMap.put("tid", String.valueOf(toId));
        hashMap.put("tn", String.valueOf(toName));
        hashMap.put("tha", String.valueOf(toHxAccount));
        hashMap.put("mf", String.valueOf(messageFlow));
        hashMap.put("ts", String.valueOf(timeStamp));
        hashMap.put("ct", String.valueOf(contentType));
        hashMap.put("c", String.valueOf(content));
        doRequest(url, callback, hashMap);
    }


    /**
     * Convenience overload for one key and value; it builds a fresh map so the caller needs none.
     */
    private void doRequest(String url, LogicCallback callback, String param, String paramvalue) {
        HashMap<String, String> params = new HashMap<>();
        params.put(param, paramvalue);
        doRequest(url, callback, params);
    }

    private void doRequest(String url, LogicCallback callback, HashMap<String, String> params) {
        // Puts the current time in milliseconds under timeMillions into the caller's own map, so a
        // map passed in is changed and any caller key of that name is overwritten.
        params.put("timeMillions", "" + System.currentTimeMillis());
        // A new client is built for every request, with its debug output turned off.
        LiteHttp liteHttp = LiteHttp.newApacheHttpClient(null);
        liteHttp.setDebugged(false);
        StringRequest request = new StringRequest(url);
        // The token header is added only when TokenManager holds a token whose string is
        // non-empty; otherwise the request goes out without one.
        Token token = TokenManager.getInstance().getToken();
        if (token != null && !TextUtils.isEmpty(token.getToken())) {
            request.addHeader("token", token.getToken());
        }
        // Every endpoint is called with POST.
        request.setMethod(HttpMethods.Post);
        // 参数放在表单体里，不进URL，密码等不会出现在URL和服务器、代理日志中
        request.setHttpBody(new UrlEncodedFormBody(params));
        // 只记录参数名，避免密码等敏感值进入日志
        KLog.d(request.getUri().toString() + " params: " + StringUtils.join(params.keySet().toArray(), "|"));
        // The listener is attached before executeAsync, which returns at once; the callback runs
        // later, when the reply or error arrives.
        request.setHttpListener(handleHttpResult(callback));
        liteHttp.executeAsync(request);
    }


    /**
     * Wraps a LogicCallback in a LiteHttp listener; the callback may be null, in which case the
     * reply is only logged.
     */
    private HttpListener<String> handleHttpResult(final LogicCallback callback) {
        return new HttpListener<String>() {
            @Override
            public void onSuccess(String s, Response<String> response) {
                try {
                    // Logs the reply as JSON except for URIs containing address!upload.action; a
                    // failure to read the URI is only printed and does not stop the callback.
                    String fullUri = response.getRequest().getFullUri();
                    if (!fullUri.contains("address!upload.action")) {
                        KLog.json(s);
                    }
                } catch (HttpClientException e) {
                    e.printStackTrace();
                }

                // The body is parsed only to read its result code; if parsing yields null, the
                // reply counts as success and is passed on untouched.
                BaseResult baseResult = GsonHelper.fromJson(s, BaseResult.class);
                // 9999: 服务端返回token过期
                if ((baseResult != null) && (baseResult.getResultCode() == Constants.ErrorCode.TOKEN_EXPIRED_ERROR)) {
                    KLog.d("Token expired");
                    // On an expired token a refresh is started and the caller gets onFailure with
                    // the fixed text "token expired"; this code does not resend the request.
                    TokenManager.getInstance().updateToken();
                    if (callback != null) {
                        callback.onFailure("token expired");
                    }
                } else {
                    // Any other result code, error codes included, reaches onSuccess with the raw
                    // body, and the caller decides from its content.
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, Response<String> response) {
                // Transport and HTTP errors pass the exception's text to onFailure.
                KLog.d("Request error!! " + e.toString());
                if (callback != null) {
                    callback.onFailure(e.toString());
                }
            }
        };
    }

    /**
     * Checks for a newer app version; unlike the other calls it leaves out each string argument
     * that is null or empty, and leaves out userId unless it is above zero, so userId 0 with an
     * empty imei sends neither key.
     */
    public void checkForUpdate(String carType, String imei, String packageName, String versionName,
                               String versionCode, String channelId, long userId, LogicCallback callback) {
        String url = URL_PREFIX_UPDATE + "apk/getLastedVersion.action";
        HashMap<String, String> params = new HashMap<>();
        //车机型号。
        if (!TextUtils.isEmpty(carType))
            params.put("carType", carType);
        //终端机器硬件信息
        if (!TextUtils.isEmpty(imei))
            params.put("imei", imei);
        //包名
        if (!TextUtils.isEmpty(packageName))
            params.put("packageName", packageName);
        //版本号
        if (!TextUtils.isEmpty(versionName))
            params.put("versionName", versionName);
        //版本ID
        if (!TextUtils.isEmpty(versionCode))
            params.put("versionCode", versionCode);
        //渠道号
        if (!TextUtils.isEmpty(channelId))
            params.put("channelId", channelId);

        //用户ID
        if (userId > 0)
            params.put("userId", String.valueOf(userId));

        // Even when every optional value was left out, the map still gets the timestamp in
        // doRequest.
        doRequest(url, callback, params);
    }
}
