/*
 * Application subclass holding one in-memory needLock flag, false at start, with a getter and
 * setter; onCreate adds nothing to the base startup.
 */
package com.fenmeno.wechatlock.activity;

import android.app.Application;

public class WechatLockApp extends Application {

    private boolean needLock;

    public WechatLockApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    public boolean isNeedLock() {
        return needLock;
    }

    public void setNeedLock(boolean needLock) {
        this.needLock = needLock;
    }
}
