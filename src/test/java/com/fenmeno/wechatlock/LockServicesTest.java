/*
 * Drives IProtectService, IClearService and the app's receiver under Robolectric through the
 * settings file they share. Tests use the service intents MainActivity really sends, fake the top
 * task and advance the main looper so the checking loop runs.
 */
package com.fenmeno.wechatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenmeno.wechatlock.activity.MainActivity;
import com.fenmeno.wechatlock.activity.NumberLockActivity;
import com.fenmeno.wechatlock.activity.PhotoLockActivity;
import com.fenmeno.wechatlock.aidl.IClearService;
import com.fenmeno.wechatlock.aidl.IProtectService;
import com.fenmeno.wechatlock.broadcast.LockScreenReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockServicesTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Saves a pattern so the app behaves as it does after set-up; the settings store starts
		// empty in each test.
		Host.edit().putBoolean(Host.KEY + "IS_SETTED_PASSWORD", true).putString(Host.KEY + "PASSWORD", "0125").commit();
	}

	/** The services' intents as MainActivity starts them: IProtectService first, then IClearService. */
	private Intent startedByApp(Class<?> service) {
		Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity starts IProtectService and then IClearService. Both are popped in that
		// order, so the queue is left empty whichever one is returned.
		Intent protect = shadowOf(app).getNextStartedService();
		Intent clear = shadowOf(app).getNextStartedService();
		return service == IProtectService.class ? protect : clear;
	}

	/** Puts the package on top, lets the service check it, and returns the screen it started, if any. */
	private ComponentName onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		// One second of looper time runs at least one check. lockStarted stops any later check in
		// that second from starting a second screen, so one pop is enough.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent();
	}

	private ServiceController<IProtectService> protectServiceStartedByApp() {
		ServiceController<IProtectService> service = Host.protectServiceForBinding();
		// The start command posts the first LOCK_MSG. Clearing started activities afterwards
		// leaves only what the service starts for onTop to pop.
		service.withIntent(startedByApp(IProtectService.class)).startCommand(0, 1);
		shadowOf(app).clearNextStartedActivities();
		return service;
	}

	@Test
	public void weChatOnTopWithLockOnOpensTheLockScreenOnce() {
		Host.edit().putBoolean(Host.KEY + "IS_NEED_LOCKED", true).commit();
		protectServiceStartedByApp();
		assertEquals(PhotoLockActivity.class.getName(), onTop("com.tencent.mm").getClassName());
		// WeChat is still on top, so lockStarted holds and no second screen opens; the unset
		// LOCK_TYPE gave the photo screen.
		assertNull(onTop("com.tencent.mm"));
	}

	@Test
	public void lockFollowsTypeSwitchProtectHoldAndUnlock() {
		ServiceController<IProtectService> service = protectServiceStartedByApp();
		assertNull("lock off", onTop("com.tencent.mm"));

		// 4 is what the number choice stores as LOCK_TYPE. Prefs are read on every check, so the
		// running service follows the change at once.
		Host.edit().putBoolean(Host.KEY + "IS_NEED_LOCKED", true).putInt(Host.KEY + "LOCK_TYPE", 4).commit();
		assertEquals(NumberLockActivity.class.getName(), onTop("com.tencent.mm").getClassName());

		assertNull(onTop("com.android.launcher"));
		// A lock screen that is set up binds and holds needProtect false, so WeChat coming back is
		// not locked while that screen stays up.
		ActivityController<PhotoLockActivity> lockScreen = Robolectric.buildActivity(PhotoLockActivity.class).setup();
		shadowOf(app).clearNextStartedActivities();
		assertNull("held by a lock screen", onTop("com.tencent.mm"));
		// Pausing releases the hold. The launcher had reset lockStarted, so the next check locks
		// with the number screen.
		lockScreen.pause();
		assertEquals(NumberLockActivity.class.getName(), onTop("com.tencent.mm").getClassName());

		assertNull(onTop("com.android.launcher"));
		Host.edit().putBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false).commit();
		assertNull("unlocked", onTop("com.tencent.mm"));
		// This app's own package leaves lock-again false, so the next WeChat visit stays unlocked.
		assertNull(onTop("com.fenmeno.wechatlock"));
		assertNull("still unlocked", onTop("com.tencent.mm"));
		// Any other package resets lock-again to true, so the next visit locks again.
		assertNull(onTop("com.android.launcher"));
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false));
		assertEquals(NumberLockActivity.class.getName(), onTop("com.tencent.mm").getClassName());

		service.destroy();
		// After destroy no message is left, so the lock settings no longer lead to a screen.
		assertNull(onTop("com.android.launcher"));
		assertNull(onTop("com.tencent.mm"));
	}

	@Test
	public void screenOffLocksAgainWhileClearServiceRuns() {
		// create registers the receiver; the service gets the intent MainActivity sent.
		ServiceController<IClearService> service = Robolectric.buildService(IClearService.class,
				startedByApp(IClearService.class)).create().startCommand(0, 1);
		Host.edit().putBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcast delivery is posted to the main looper, so it must run before the value is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false));

		service.destroy();
		Host.edit().putBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Destroy unregistered the receiver, so the false written just before survives the
		// screen-off.
		assertFalse(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", true));
	}

	@Test
	public void receiverLogsEachActionAndRestartsGuardAfterBoot() {
		String[] actions = {Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF};
		for (String action : actions) {
			app.sendBroadcast(new Intent(action));
		}
		// The system sends PACKAGE_ADDED with the package as data; the manifest's filter takes it.
		Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		// The system's form carries the package as data. Querying with it checks that the manifest
		// filter matches that form, which the send below cannot.
		assertEquals(LockScreenReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(installed, 0).get(0).activityInfo.name);
		// Robolectric registers a manifest receiver with its actions alone, without <data>.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder logged = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LockScreenReceiver")) {
			logged.append(item.msg).append(' ');
		}
		// Each action is logged by name, in send order; the builder leaves a trailing space.
		assertEquals("ACTION_USER_PRESENT ACTION_SCREEN_ON ACTION_SCREEN_OFF ACTION_PACKAGE_ADDED ACTION_BOOT_COMPLETED ",
				logged.toString());
		assertEquals(IProtectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
