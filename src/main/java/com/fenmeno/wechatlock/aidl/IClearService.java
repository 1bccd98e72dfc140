/*
 * Keeps a screen-off receiver registered for as long as the service exists. Each screen-off
 * commits IS_NEED_LOCKED_AGAIN true to the settings file that IProtectService reads before it
 * decides to lock.
 */
package com.fenmeno.wechatlock.aidl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.log.Logger;

/**
 * While it runs, the screen going off ends an unlock: WeChat is locked again at the next visit.
 */
public class IClearService extends Service {
	private final String TAG = IClearService.class.getSimpleName();

	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.e(TAG, "ACTION_SCREEN_OFF");
			// commit writes synchronously, so the next check by IProtectService already sees true.
			getSharedPreferences(ConstValue.SETTING_FILE_NAME, MODE_PRIVATE).edit()
					.putBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, true).commit();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Screen-off is only delivered to receivers registered in code, so this registration lasts
		// from creation until onDestroy.
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenOffReceiver);
		super.onDestroy();
	}
}
