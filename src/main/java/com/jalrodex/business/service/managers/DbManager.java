/*
 * Keeps one LiteOrm database per logged-in worker behind a process-wide singleton. On every call,
 * getInstance compares the current worker id and closes and reopens the database if the id
 * differs, so saves and queries go to that worker's file. onDestroy closes the database and drops
 * the singleton, and the next getInstance builds both again.
 */
package com.jalrodex.business.service.managers;

import android.content.Context;
import android.text.TextUtils;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.jalrodex.business.service.models.User;
import com.jalrodex.business.service.models.message.messageInfo.AppointmentInfo;
import com.jalrodex.common.logic.base.IRecycle;

import java.util.ArrayList;
import java.util.List;

public class DbManager implements IRecycle {
    private static LiteOrm liteOrm = null;
    private static DbManager instance = null;
    private static long currentUserId = 0;

    public static synchronized DbManager getInstance(Context appContext) {
        // Opens the database against the application context rather than the caller's context.
        Context context = appContext.getApplicationContext();
        if (instance == null) {
            instance = new DbManager();
            currentUserId = UserManager.getInstance().getCurrentWorker().getId();
            initLiteOrm(context);
        } else {
            long userId = UserManager.getInstance().getCurrentWorker().getId();
            if (currentUserId != userId) {
                currentUserId = userId;
                if (liteOrm != null) {
                    liteOrm.close();
                }
                initLiteOrm(context);
            }
        }
        return instance;
    }


    private static void initLiteOrm(Context context) {
        liteOrm = LiteOrm.newSingleInstance(context,
                String.format("club_%s.db", currentUserId));
        liteOrm.setDebugged(true);
    }

    public void saveUser(User user) {
        if (user == null) {
            return;
        }
        liteOrm.save(user);
    }

    public void saveAppointment(AppointmentInfo info) {
        if (info == null) {
            return;
        }
        liteOrm.save(info);
    }

    public List<AppointmentInfo> queryAppointmentList() {
        // Never returns null: a null query result becomes an empty list.
        ArrayList<AppointmentInfo> list = liteOrm.query(AppointmentInfo.class);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public List<AppointmentInfo> queryUnCompleteAppointmentList() {
        return new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        if (liteOrm != null) {
            liteOrm.close();
            liteOrm = null;
        }
        instance = null;
    }

    /**
     * 根据环信账号查询用户（服务端用户）
     */
    public User queryUserByHxAccount(String userHxAccount) {
        User user = null;
        if(!TextUtils.isEmpty(userHxAccount)){
            ArrayList<User> users = liteOrm.query(
                    new QueryBuilder<User>(User.class).whereEquals("hxAccountService", userHxAccount));
            if(users != null && users.size() > 0){
                user = users.get(0);
            }
        }
        return user;
    }
}
