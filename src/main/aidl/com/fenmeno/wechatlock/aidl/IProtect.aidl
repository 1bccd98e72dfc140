package com.fenmeno.wechatlock.aidl;

/**
 * What a lock screen tells IProtectService while it is up.
 */
interface IProtect {
    void setNeedProtect(boolean needProtect);
}
