/*
 * Holds the current auth token and refreshes it on a background Timer. getToken loads the token
 * lazily from shared preferences. updateToken schedules an immediate fetch, and each successful
 * fetch saves the raw JSON, swaps in the token and schedules the next fetch. A failed fetch
 * schedules nothing, so the refresh chain stops until updateToken is called again. onDestroy
 * cancels the timer, after which no fetch is scheduled.
 */
package com.jalrodex.business.service.managers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.socks.library.KLog;
import com.jalrodex.business.service.constants.Constants;
import com.jalrodex.business.service.io.network.LogicCallback;
import com.jalrodex.business.service.io.network.TripLogicManager;
import com.jalrodex.business.service.models.Token;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.logic.base.IRecycle;
import com.jalrodex.common.utils.GsonHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TokenManager implements IRecycle {

    private static TokenManager instance;
    /**
     * UpdateTokenTask runs on this Timer's thread, so scheduled fetches start off the main thread.
     */
    private Timer timer = new Timer();
    private Token token;


    private TokenManager() {

    }

    public static TokenManager getInstance() {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer takes no more tasks; null makes later schedules a no-op.
            timer = null;
        }
    }

    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * When no token is cached, it parses the JSON saved under Constants.Keys.TOKEN by
     * doUpdateToken and caches whatever GsonHelper returns. If that is null, the read is repeated
     * on the next call.
     */
    public Token getToken() {

        if (token == null) {
            String json = ServiceUtils.getSharePreferences().getString(Constants.Keys.TOKEN, "");
            token = GsonHelper.fromJson(json, Token.class);
        }
        return token;
    }

    public void updateToken() {
        startDelayTaskForUpdateToken(0);
    }

    /**
     * Once onDestroy has nulled the timer, this does nothing.
     */
    private void startDelayTaskForUpdateToken(long delay) {
        if (timer != null) {
            timer.schedule(new UpdateTokenTask(), delay);
        }
    }

    /**
     * Every success schedules exactly one follow-up, so a direct call while a chain is already
     * running adds a second, independent refresh chain.
     */
    public void doUpdateToken() {
        TripLogicManager tripLogicManager = TripLogicManager.getInstance();
        tripLogicManager.fetchUserToken(new LogicCallback() {
            @Override
            public void onSuccess(String msg) {
                KLog.json(msg);
                Token token = new Gson().fromJson(msg, Token.class);
                if (token != null && !TextUtils.isEmpty(token.getToken())) {
                    // Stores the raw response so getToken can rebuild the token after a restart.
                    ServiceUtils.getSharePreferences().edit().putString(Constants.Keys.TOKEN, msg).commit();
                    setToken(token);
                    long expires = token.getExpires();
                    if (expires >= 0) {
                        // expires is in seconds. For example, 7200 becomes 7,200,005 ms before the
                        // next fetch. A negative value triggers an immediate refetch.
                        startDelayTaskForUpdateToken(expires * 1000 + 5);
                    } else {
                        startDelayTaskForUpdateToken(0);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }


    private class UpdateTokenTask extends TimerTask {
        @Override
        public void run() {
            doUpdateToken();
        }
    }
}
