/*
 * Keeps the signed-in worker's session and routes account, lookup and appointment requests through
 * TripLogicManager, parsing each JSON reply with Gson into the nested result types. Register and
 * login derive a service type for the returned worker and persist its JSON in shared preferences,
 * from which getCurrentWorker lazily reloads it. The logout paths clear that stored JSON, release
 * voice calls and drop the singleton, so the next getInstance starts with empty caches and no
 * listener. User, worker and map-image lookups check weak in-memory maps (and, for users, a local
 * database) before asking the server. Every request reports back through an ICallback, using -1 as
 * the code for transport failures.
 */
package com.jalrodex.business.service.managers;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.hyphenate.EMCallBack;
import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.io.network.BaseResult;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.managers.call.VoiceCallManager;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.Worker;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.business.service.utils.im.HXSDKHelper;
import com.jalrodex.common.logic.base.ICallback;
import com.jalrodex.common.logic.base.IRecycle;
import com.jalrodex.common.utils.GsonHelper;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Lazily created singleton that several methods reset to null, so callers should fetch it through
 * getInstance each time rather than holding a reference across a logout.
 */
public class UserManager implements IRecycle {

    private static UserManager instance;
    private static TripLogicManager tripLogicManager;
    /**
     * In-memory copy of the stored worker; filled on first getCurrentWorker call and only cleared
     * by onDestroy, exit and kickExit, not by login or register.
     */
    private Worker currentWorker;
    private OnUserListener onUserListener;
    /**
     * Caches keyed by account id or coordinates; as WeakHashMaps they may drop an entry once its
     * key string is no longer strongly reachable elsewhere, so a lookup can miss and fall through
     * to the slower path.
     */
    private WeakHashMap<String, User> userHashMap = new WeakHashMap<>();
    private WeakHashMap<String, Worker> workerHashMap = new WeakHashMap<>();
    private WeakHashMap<String, String> mapUrlHashMap = new WeakHashMap<>();

    private UserManager() {
    }

    /**
     * Creates the instance on first use; after onDestroy, exit or kickExit null the static field,
     * the next call builds a fresh object with empty caches and no listener.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }


    /**
     * Fetches TripLogicManager.getInstance() on every call rather than keeping it in the static
     * field.
     */
    private TripLogicManager getTripLogicManager() {
        return TripLogicManager.getInstance();
    }

    @Override
    public void onDestroy() {
        currentWorker = null;
        instance = null;
    }

    /**
     * Shared success path of register and login: the service type is set before the callback runs
     * so callers see it, and the worker is saved after the callback. Any reply that is not ok or
     * lacks a worker goes to onFailed with the server's code and message. The in-memory
     * currentWorker is not touched here.
     */
    private void workInfoUpdate(String result, ICallback<Worker> callback) {
        RegisterOrLoginResult registerOrLoginResult = RegisterOrLoginResult.parseFromJson(result);
        if (registerOrLoginResult.isOk() && registerOrLoginResult.getWorker() != null) {
            setupWorkerType(registerOrLoginResult.getWorker());
            callback.onSuccess(registerOrLoginResult.getWorker());
            saveWorkInfoToLocal(registerOrLoginResult);
        } else {
            callback.onFailed(registerOrLoginResult.getResultCode(), registerOrLoginResult.getResultMessage());
        }
    }

    private void setupWorkerType(Worker worker) {
        // Maps the worker type to 2, 4, 8 or 16; a type matching none of the four constants leaves
        // serviceType as it came from the JSON.
        if (Constants.WorkType.SELL.equals(worker.getType())) {
            worker.setServiceType(2);
        } else if (Constants.WorkType.REPAIR.equals(worker.getType())) {
            worker.setServiceType(4);
        } else if (Constants.WorkType.SOS.equals(worker.getType())) {
            worker.setServiceType(8);
        } else if (Constants.WorkType.TROUBLE_TRACING.equals(worker.getType())) {
            worker.setServiceType(16);
        }
    }

    private void saveWorkInfoToLocal(RegisterOrLoginResult registerOrLoginResult) {
        //保存下来
        SharedPreferences.Editor edit = ServiceUtils.getSharePreferences().edit();
        // Stored under KEY_WORKER, the same key getCurrentWorker reads and exit and kickExit
        // overwrite; the JSON is taken after setupWorkerType ran.
        edit.putString(Constants.Keys.KEY_WORKER, registerOrLoginResult.getWorker().toJson()).commit();
    }

    /**
     * 司机，售后，救援人员注册
     *
     * @param userName 手机号
     * @param password 密码
     * @param vin      vin
     * @param callback 回调
     */
    public void register(@NonNull String userName, @NonNull String password, @NonNull String vin,
                         @NonNull final ICallback<Worker> callback) {
        // Server-level rejections are handled in workInfoUpdate; only transport failures reach
        // onFailure, reported as code -1.
        getTripLogicManager().register(userName, password, vin, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                workInfoUpdate(result, callback);
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });
    }


    /**
     * 司机，售后，救援人员登录
     *
     * @param userName 手机号
     * @param password 密码
     * @param callback 回调
     */
    public void login(@NonNull String userName, @NonNull String password, final ICallback<Worker> callback) {
        // Same flow as register but through loginV2; the raw reply is logged as JSON before
        // parsing.
        getTripLogicManager().loginV2(userName, password, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                KLog.json(result);
                workInfoUpdate(result, callback);
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });
    }


    /**
     * 退出登录，包括：退出环信，清缓存，退出电话等
     */
    public void logout(final ICallback<Boolean> callback) {
        // Wraps the caller's callback so a null one is tolerated, and forwards true on success.
        exit(new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if(callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if(callback != null) {
                    callback.onFailed(errorCode, errorMessage);
                }
            }
        });
        // Runs right after exit returns, without waiting for the callback passed to exit; exit has
        // already cleared the static instance, but this object's listener field is still read, so
        // the listener set on the old instance fires.
        if (onUserListener != null) {
            onUserListener.onLogout();
        }
    }


    /**
     * 退出登录，包括：退出环信，清缓存，退出电话等
     * 不通知OnUserListener
     */
    public void exit(final ICallback<Boolean> callback) {
        ///清理本地缓存
        ServiceUtils.getSharePreferences().edit().putString(Constants.Keys.KEY_WORKER, "").commit();
        //退出电话连接
        VoiceCallManager.getInstance().release();
        //退出环信登
        HXSDKHelper.getInstance().logout(new EMCallBack() {
            // Only this chat-SDK callback reaches the caller; the local cleanup around it happens
            // regardless of its outcome.
            @Override
            public void onSuccess() {
                if(callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(int i, String s) {
                KLog.d("UserManager", "hx logout error, errorCode: " + i + " errorMsg: " );
                if(callback != null) {
                    callback.onFailed(i, s);
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });


        // Cleared right after the chat-SDK logout is started, so later getInstance calls see a new
        // manager even while that logout is pending.
        currentWorker = null;
        tripLogicManager = null;
        instance = null;

    }

    /**
     * Same local cleanup as exit, without logging out of the chat SDK and without any callback or
     * listener notification.
     */
    public void kickExit() {
        ///清理本地缓存
        ServiceUtils.getSharePreferences().edit().putString(Constants.Keys.KEY_WORKER, "").commit();
        //退出电话连接
        VoiceCallManager.getInstance().release();
        currentWorker = null;
        tripLogicManager = null;
        instance = null;
    }

    /**
     * Relies on getCurrentWorker, so the first call may read and parse the stored worker JSON;
     * after exit or kickExit the stored string is empty.
     */
    public boolean isLogin() {
        //如果是有缓存，则说明已经登录
        Worker worker = getCurrentWorker();
        //如果缓存是空的,说明没有登录.
        return !(worker == null);
    }

    /**
     * When no worker is logged in, nothing is requested and the callback is never invoked.
     * Otherwise the server is asked about the worker's hxAccount and the reply's login key is
     * compared with the locally stored one in LoginState.matched.
     */
    public void checkLoginState(final ICallback<Boolean> callback) {
        if (isLogin()) {
            TripLogicManager.getInstance().checkLoginState(getCurrentWorker().getHxAccount(), new LogicCallback() {
                @Override
                public void onSuccess(String result) {
                    LoginState loginState = GsonHelper.fromJson(result, LoginState.class);
                    if (loginState == null) {
                        callback.onFailed(-1, "json parse failed");
                        return;
                    }
                    // False here means the server answered but its login key is missing or differs
                    // from the local one.
                    callback.onSuccess(loginState.matched());
                }

                @Override
                public void onFailure(String msg) {
                    KLog.d("UserManager", "check login state failed : " + msg);
                    //出错时默认返回true
                    callback.onSuccess(true);
                }
            });
        }
    }

    /**
     * Reads the preferences only while the cached copy is null; if parsing yields null, the next
     * call tries again. Returns null when no worker is stored.
     */
    public Worker getCurrentWorker() {
        if (currentWorker == null) {
            String worker = ServiceUtils.getSharePreferences().getString(Constants.Keys.KEY_WORKER, "");
            KLog.json(worker);
            currentWorker = Worker.parseFromJson(worker);
        }
        return currentWorker;
    }


    /**
     * 获取验证码
     */
    public void getRegisterVerificationCode(String phone, final ICallback<VinResult> callback) {
        // The reply is read as VinResult, which carries a vin field besides the base result
        // status.
        getTripLogicManager().sendSms(phone, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();

                VinResult vinResult = gson.fromJson(result, VinResult.class);
                if (vinResult.isOk()) {
                    callback.onSuccess(vinResult);
                } else {
                    callback.onFailed(vinResult.getResultCode(), vinResult.getResultMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });

    }


    /**
     * Uses the same sms request as registration; there is no separate code path for password
     * recovery.
     */
    public void getFindPasswordVerificationCode(String phone, final ICallback<VinResult> callback) {

        getRegisterVerificationCode(phone, callback);
    }

    /**
     * 根据环信的userid, 找到用户数据
     *
     * @param hxAccount  环信id
     * @param callback   回调
     */
    public void findUserByHXAccount(String hxAccount, final ICallback<User> callback) {
        // Lookup order is memory map, then local database, then server; a database hit is copied
        // into the memory map so the next call for the same account skips the query.
        if (userHashMap.containsKey(hxAccount)) {
            KLog.d("from cache");
            callback.onSuccess(userHashMap.get(hxAccount));
        } else {
            User user = DbManager.getInstance(ServiceUtils.getApp()).queryUserByHxAccount(hxAccount);
            if (user != null) {
                KLog.d("from database");
                callback.onSuccess(user);
                userHashMap.put(hxAccount, user);
            } else {
                // Only this path reaches the network, so the callback may arrive asynchronously,
                // while the cache and database paths answer before this method returns.
                findUserInfoByHXAccountInServer(hxAccount, callback);
            }
        }

    }

    /**
     * On success the callback runs first, then the user is written to the database and the memory
     * map; a failed reply caches nothing.
     */
    public void findUserInfoByHXAccountInServer(final String hxAccount,final ICallback<User> callback) {
        getTripLogicManager().findUserByHXAccount(hxAccount, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                FindUserResult findUserResult = gson.fromJson(result, FindUserResult.class);
                if (findUserResult.isOk()) {
                    callback.onSuccess(findUserResult.getUser());
                    DbManager.getInstance(ServiceUtils.getApp()).saveUser(findUserResult.getUser());
                    userHashMap.put(hxAccount, findUserResult.getUser());
                } else {
                    callback.onFailed(findUserResult.getResultCode(), findUserResult.getResultMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });

    }

    /**
     * 根据云通讯的userid, 找到用户数据
     *
     * @param ytxAccount 云通讯id
     * @param callback   回调
     */
    public void findUserByYTXAccount(String ytxAccount, final ICallback<User> callback) {
        // Unlike the HX lookup, this one always goes to the server and caches nothing.
        getTripLogicManager().findUserByYTXAccount(ytxAccount, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                FindUserResult findUserResult = gson.fromJson(result, FindUserResult.class);
                if (findUserResult.isOk()) {
                    callback.onSuccess(findUserResult.getUser());
                } else {
                    callback.onFailed(findUserResult.getResultCode(), findUserResult.getResultMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });
    }

    /**
     * 根据环信的hx_account, 找到客服，或司机，维修人员的信息
     *
     * @param hxAccount 环信id
     * @param callback  回调
     */
    public void findWorkerByHXAccount(final String hxAccount, final ICallback<Worker> callback) {
        // Checks only the memory map; there is no database tier for workers, so a miss always
        // causes a server request.
        if (workerHashMap.containsKey(hxAccount)) {
            callback.onSuccess(workerHashMap.get(hxAccount));
        } else {
            getTripLogicManager().findWorkerByHXAccount(hxAccount, new LogicCallback() {
                @Override
                public void onSuccess(String result) {
                    Gson gson = new Gson();
                    FindWorkerResult findWorkerResult = gson.fromJson(result, FindWorkerResult.class);
                    if (findWorkerResult.isOk()) {
                        callback.onSuccess(findWorkerResult.getWorker());
                        workerHashMap.put(hxAccount, findWorkerResult.getWorker());
                    } else {
                        callback.onFailed(findWorkerResult.getResultCode(), findWorkerResult.getResultMessage());
                    }
                }

                @Override
                public void onFailure(String msg) {
                    callback.onFailed(-1, msg);
                }
            });

        }

    }

    public void modifyUserPassword(String phone, String password, String vin, final ICallback<Boolean> callback) {
        // Success requires an ok reply that also contains a worker, matching the register and
        // login check, but the returned worker is neither stored nor returned. Server rejections
        // are reported as -1 with an empty message, discarding the server's code and message.
        getTripLogicManager().modifyPassword(phone, password, vin, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                RegisterOrLoginResult registerOrLoginResult = RegisterOrLoginResult.parseFromJson(result);
                if (registerOrLoginResult.isOk() && registerOrLoginResult.getWorker() != null) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailed(-1, "");
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });

    }

    public void isUserRegister(String phone, final ICallback<Boolean> callback) {
        getTripLogicManager().isPhoneRegister(phone, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                // Only the isRegister flag decides the answer; a reply that is not ok but leaves
                // the flag false is reported as not registered rather than as a failure.
                RegisterResult registerResult = gson.fromJson(result, RegisterResult.class);
                if (registerResult.isRegister()) {
                    callback.onSuccess(true);
                } else {
                    callback.onSuccess(false);
                }
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailed(-1, msg);
            }
        });
    }

    /**
     * With a null callback nothing is requested at all; with no logged-in worker it fails at once
     * without a network call.
     */
    public void getUnCompleteAppointmentList(final ICallback<List<AppointmentInfo>> callback) {
        if (callback != null) {
            Worker worker = getCurrentWorker();
            if (worker == null) {
                callback.onFailed(-1, "");
                return;
            }
            long workid = worker.getId();
            // Filters on the START status, so only appointments in that state are listed;
            // getAppointmentHistoryList requests the worker's list without a status.
            getTripLogicManager().getWorkerAppointmentListByStatus(workid,
                    Constants.AppointmentStatus.START, new LogicCallback() {
                        @Override
                        public void onSuccess(String result) {
                            KLog.json(result);
                            Gson gson = new Gson();
                            AppointmentListResult appointmentListResult = gson.fromJson(result, AppointmentListResult.class);
                            // A null parse result is reported as -1 with an empty message before
                            // isOk is consulted.
                            if (appointmentListResult == null) {
                                callback.onFailed(-1, "");
                            } else {
                                if (appointmentListResult.isOk()) {
                                    callback.onSuccess(appointmentListResult.getList());
                                } else {
                                    callback.onFailed(appointmentListResult.getResultCode(), appointmentListResult.getResultMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            callback.onFailed(-1, msg);
                        }
                    });
        }
    }

    /**
     * Forwards the order id and status unchanged; any non-ok reply becomes -1 with an empty
     * message.
     */
    public void updateAppointmentStatus(String orderId, String status, final ICallback<Boolean> callback) {
        getTripLogicManager().modifyAppointmentStatus(orderId, status, new LogicCallback() {
            @Override
            public void onSuccess(String result) {
                BaseResult baseResult = BaseResult.parseFromJson(result);
                if (baseResult.isOk()) {
                    callback.onSuccess(true);
                } else {
                    callback.onFailed(-1, "");
                }
            }

            @Override
            public void onFailure(String msg) {
                if(callback != null){
                    callback.onFailed(-1, msg);
                }
            }
        });
    }

    /**
     * Same guards as getUnCompleteAppointmentList; the reply is parsed into the same
     * AppointmentListResult.
     */
    public void getAppointmentHistoryList(final ICallback<List<AppointmentInfo>> callback) {
        if (callback != null) {
            Worker worker = getCurrentWorker();
            if (worker == null) {
                callback.onFailed(-1, "");
                return;
            }
            long workid = worker.getId();
            getTripLogicManager().getWorkerAppointmentList(workid, new LogicCallback() {
                @Override
                public void onSuccess(String result) {
                    KLog.json(result);
                    Gson gson = new Gson();
                    AppointmentListResult appointmentListResult = gson.fromJson(result, AppointmentListResult.class);
                    if (appointmentListResult.isOk()) {
                        callback.onSuccess(appointmentListResult.getList());
                    } else {
                        callback.onFailed(appointmentListResult.getResultCode(), appointmentListResult.getResultMessage());
                    }
                }

                @Override
                public void onFailure(String msg) {
                    callback.onFailed(-1, msg);
                }
            });
        }
    }

    /**
     * With a null callback the appointment is not sent at all. The fields are passed positionally,
     * so their order must match addAppointment's parameter list.
     */
    public void submitAppointment(AppointmentInfo appointmentInfo, final ICallback<AppointmentInfo> callback) {
        if (callback != null) {
            getTripLogicManager().addAppointment(
                    appointmentInfo.getType(),
                    appointmentInfo.getUserid(),
                    appointmentInfo.getWorkerid(),
                    appointmentInfo.getWorkerName(),
                    appointmentInfo.getWorkerCarNumber(),
                    appointmentInfo.getUserName(),
                    appointmentInfo.getStatus(),
                    appointmentInfo.getKm(),
                    appointmentInfo.getAmorpm(),
                    appointmentInfo.getMemo(),
                    appointmentInfo.getAppointmentTime(),
                    new LogicCallback() {
                        @Override
                        public void onSuccess(String result) {
                            KLog.json(result);
                            // Parsed with GsonHelper rather than a new Gson; on success the order
                            // object the server returns in orders is handed back.
                            AppointmentSubmitResult appointmentSubmitResult = GsonHelper.fromJson(result, AppointmentSubmitResult.class);
                            if (appointmentSubmitResult.isOk()) {
                                callback.onSuccess(appointmentSubmitResult.getOrders());
                            } else {
                                callback.onFailed(-1, "");
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            callback.onFailed(-1, msg);
                        }
                    }

            );
        }
    }


    public void fetchMapScreenShot(double lat, double lon, final ICallback<String> callback) {
        if (callback != null) {
            // The key is the two numbers' string forms joined by a comma, e.g. lat 31.2 and lon
            // 121.5 give "31.2,121.5".
            final String key = "" + lat + "," + lon;
            // A cache hit answers before this method returns; coordinates must match exactly in
            // string form to hit.
            if (mapUrlHashMap.containsKey(key)) {
                callback.onSuccess(mapUrlHashMap.get(key));
            } else {
                // The constants 15 and 400 are passed through unchanged for every request.
                getTripLogicManager().getMapScreenShot(lat, lon, 15, 400, new LogicCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        MapScreeShotResult mapScreeShotResult = gson.fromJson(result, MapScreeShotResult.class);
                        // Only a successful reply with a URL path is cached, so failures are
                        // retried on the next call for the same coordinates.
                        if (mapScreeShotResult == null || !mapScreeShotResult.isOk()) {
                            callback.onFailed(-1, "");
                        } else {
                            callback.onSuccess(mapScreeShotResult.getImageUrl());
                            mapUrlHashMap.put(key, mapScreeShotResult.getImageUrl());
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        callback.onFailed(-1, msg);
                    }
                });

            }
        }

    }

    /**
     * Requires a logged-in worker: with no stored worker, getCurrentWorker returns null and this
     * call dereferences it.
     */
    public int getServiceType() {
        return getCurrentWorker().getServiceType();
    }

    /**
     * Single slot: each call replaces the previous listener, and passing null disables
     * notification; only logout fires it.
     */
    public void setOnUserListener(OnUserListener onUserListener) {
        this.onUserListener = onUserListener;
    }

    /**
     * Gson fills the private field by name, so the reply must carry an isRegister key; a missing
     * key leaves it false.
     */
    public static class RegisterResult extends BaseResult {
        private boolean isRegister;

        public boolean isRegister() {
            return isRegister;
        }
    }

    /**
     * The server's echo of the created appointment is read from the orders key.
     */
    public static class AppointmentSubmitResult extends BaseResult {
        private AppointmentInfo orders;

        public AppointmentInfo getOrders() {
            return orders;
        }
    }

    public static class RegisterOrLoginResult extends BaseResult {
        private Worker worker;

        public Worker getWorker() {
            return worker;
        }

        /**
         * Returns whatever Gson yields, which is null for a null or empty input string.
         */
        public static RegisterOrLoginResult parseFromJson(String json) {
            Gson gson = new Gson();
            return gson.fromJson(json, RegisterOrLoginResult.class);
        }
    }

    /**
     * The list stays null when the reply has no list key.
     */
    public static class AppointmentListResult extends BaseResult {

        private List<AppointmentInfo> list;

        public List<AppointmentInfo> getList() {
            return list;
        }

        public void setList(List<AppointmentInfo> list) {
            this.list = list;
        }
    }

    public static class FindUserResult extends BaseResult {
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }

    public static class FindWorkerResult extends BaseResult {
        private Worker worker;

        public Worker getWorker() {
            return worker;
        }

        public void setWorker(Worker worker) {
            this.worker = worker;
        }
    }

    public static class VinResult extends BaseResult {
        private String vin;

        public String getVin() {
            return vin;
        }
    }

    /**
     * Gson maps the JSON key imgUrl onto this field; the accessors expose it as image URL.
     */
    public static class MapScreeShotResult extends BaseResult {
        private String imgUrl;

        public String getImageUrl() {
            return imgUrl;
        }

        public void setImageUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
    }

    /**
     * The reply's loginKey key is mapped onto serverLoginKey by the annotation.
     */
    private static class LoginState extends BaseResult {

        @SerializedName("loginKey")
        private String serverLoginKey;

        /**
         * Returns true only when both keys are non-empty and equal: server "a1" with local "a1"
         * gives true; a blank server key, no current worker or a blank local key gives false. It
         * reads the worker through getInstance, so it may reload it from preferences.
         */
        private boolean matched() {
            if (!TextUtils.isEmpty(serverLoginKey)) {
                Worker worker = UserManager.getInstance().getCurrentWorker();
                if (worker != null) {
                    String localLoginKey = worker.getLoginKey();
                    return !TextUtils.isEmpty(localLoginKey) && localLoginKey.equals(serverLoginKey);
                }
            }
            return false;
        }
    }

    /**
     * Fired by logout only; exit and kickExit end the session without calling it.
     */
    public interface OnUserListener {
        void onLogout();
    }
}
