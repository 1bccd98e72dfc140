package com.fenmeno.wechatlock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmeno.wechatlock.activity.MainActivity;
import com.fenmeno.wechatlock.aidl.IProtectService;
import com.fenmeno.wechatlock.log.Logger;

/**
 * Receives screen, unlock, package-install and boot broadcasts and writes a log line for each one.
 * Boot completed also restarts IProtectService and opens MainActivity.
 */
public class LockScreenReceiver extends BroadcastReceiver {

	private final String TAG = LockScreenReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// The constant is compared first, so a broadcast with a null action matches no branch and
		// is ignored without throwing. Branches are tried in order, and the first match wins.
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			// 解锁
			Logger.e(TAG, "ACTION_USER_PRESENT");
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// ...屏幕熄灭
			Logger.e(TAG, "ACTION_SCREEN_OFF");
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			// ...屏幕点亮
			Logger.e(TAG, "ACTION_SCREEN_ON");
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// ...安装
			Logger.e(TAG, "ACTION_PACKAGE_ADDED");
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// ...开机
			Logger.e(TAG, "ACTION_BOOT_COMPLETED");
			// 重启守护进程
			Intent protectIntent = new Intent(context, IProtectService.class);
			context.startService(protectIntent);
			Intent mainActivityIntent = new Intent(context, MainActivity.class);
			mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainActivityIntent);
		}

	}

}
