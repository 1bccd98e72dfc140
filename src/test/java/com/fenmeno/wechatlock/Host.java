/*
 * Collects what the tests share: the app's settings file, string resources, the latest toast, and
 * an IProtectService whose binder answers bindService calls.
 */
package com.fenmeno.wechatlock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenmeno.wechatlock.aidl.IProtectService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** What the tests read of the app and hand to Robolectric, the Android host. */
final class Host {
	/**
	 * The prefix the tests put before each setting name and intent extra name to form the app's
	 * keys.
	 */
	static final String KEY = "com.fenmeno.wechatlock.";

	static SharedPreferences prefs() {
		// Must name the same file as ConstValue.SETTING_FILE_NAME, or the tests would write
		// settings the app never reads.
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.fenmeno.wechatlock.SETTING_FILE", Context.MODE_PRIVATE);
	}

	static SharedPreferences.Editor edit() {
		return prefs().edit();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Robolectric hands a bindService caller a null binder unless it is given one: this hands it the
	 * binder of the real IProtectService, as the system would.
	 */
	static ServiceController<IProtectService> protectServiceForBinding() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, IProtectService.class);
		// create sets sp and activityManager before any binder call. No start command is sent, so
		// no checking loop runs until a test sends one.
		ServiceController<IProtectService> service = Robolectric.buildService(IProtectService.class, intent).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, IProtectService.class), service.get().onBind(intent));
		return service;
	}
}
