/*
 * Checks the top task on the main looper every CHECK_INTERVAL ms, from the first start command
 * until destroy. When WeChat is on top, locking and lock-again are on, and no bound lock screen is
 * holding needProtect false, it starts a lock screen once per visit. Leaving for a package other
 * than this app re-arms it and sets IS_NEED_LOCKED_AGAIN back to true.
 */
package com.fenmeno.wechatlock.aidl;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.fenmeno.wechatlock.activity.NumberLockActivity;
import com.fenmeno.wechatlock.activity.PhotoLockActivity;
import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.log.Logger;

import java.util.List;

/**
 * 守护进程: checks the top task every CHECK_INTERVAL ms and puts the lock screen of LOCK_TYPE over
 * WeChat. A lock screen that is up holds setNeedProtect(false) through the bound IProtect.
 */
public class IProtectService extends Service {
	private final String TAG = IProtectService.class.getSimpleName();

	private static final long CHECK_INTERVAL = 500;

	private SharedPreferences sp;
	private ActivityManager activityManager;

	/** false while a lock screen is bound and up */
	private volatile boolean needProtect = true;

	/** true once a lock screen was started for the current visit to WeChat */
	private boolean lockStarted;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ConstValue.LOCK_MSG) {
				checkTopTask();
				// The message is rescheduled after every check, so a single LOCK_MSG in the queue
				// keeps the loop going, and removing it in onDestroy ends the loop.
				sendEmptyMessageDelayed(ConstValue.LOCK_MSG, CHECK_INTERVAL);
			}
		}
	};

	private final IProtect.Stub binder = new IProtect.Stub() {
		@Override
		public void setNeedProtect(boolean need) {
			Logger.e(TAG, "setNeedProtect: " + need);
			// Volatile because a binder call may arrive off the main thread while checkTopTask
			// reads the flag.
			needProtect = need;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sp = getSharedPreferences(ConstValue.SETTING_FILE_NAME, MODE_PRIVATE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start command must not add a second message, or two loops would check at twice
		// the rate.
		if (!handler.hasMessages(ConstValue.LOCK_MSG)) {
			handler.sendEmptyMessage(ConstValue.LOCK_MSG);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeMessages(ConstValue.LOCK_MSG);
		super.onDestroy();
	}

	private void checkTopTask() {
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return;
		}
		String topPackage = tasks.get(0).topActivity.getPackageName();
		if (ConstValue.WECHAT_PACKAGE_NAME.equals(topPackage)) {
			// Preferences are read on every check, so switching the lock, its type or lock-again
			// takes effect within one interval without restarting the service.
			if (!lockStarted && needProtect
					&& sp.getBoolean(ConstValue.IS_NEED_LOCKED, false)
					&& sp.getBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, true)) {
				// Any LOCK_TYPE other than NUM_LOCK, including an unset one, gives the photo
				// screen.
				Class<?> lockScreen = sp.getInt(ConstValue.LOCK_TYPE, ConstValue.PHOTO_LOCK) == ConstValue.NUM_LOCK
						? NumberLockActivity.class : PhotoLockActivity.class;
				Logger.e(TAG, "lock WeChat with " + lockScreen.getSimpleName());
				Intent intent = new Intent(this, lockScreen);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				lockStarted = true;
			}
		} else if (!getPackageName().equals(topPackage)) {
			// The user has left WeChat: the next visit is locked again.
			lockStarted = false;
			if (!sp.getBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, true)) {
				sp.edit().putBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, true).commit();
			}
		}
	}
}
