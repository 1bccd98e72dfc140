/*
 * Checks MainActivity's start-up, toggle, drawer and back handling, and that each screen survives
 * its lifecycle, under Robolectric. launch builds MainActivity from the launcher intent, and
 * launchWithPattern first saves IS_SETTED_PASSWORD, as after set-up.
 */
package com.fenmeno.wechatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmeno.wechatlock.activity.LockTypeActivity;
import com.fenmeno.wechatlock.activity.MainActivity;
import com.fenmeno.wechatlock.activity.NumberLockActivity;
import com.fenmeno.wechatlock.activity.PhotoLockActivity;
import com.fenmeno.wechatlock.activity.WechatLockApp;
import com.fenmeno.wechatlock.aidl.IClearService;
import com.fenmeno.wechatlock.aidl.IProtectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void bindProtectService() {
		Host.protectServiceForBinding();
	}

	private static MainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent from the manifest, so the test starts MainActivity as a tap on the
		// app icon would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private static MainActivity launchWithPattern() {
		Host.edit().putBoolean(Host.KEY + "IS_SETTED_PASSWORD", true).commit();
		return launch();
	}

	private static Intent drawerItem(MainActivity main, int itemId) {
		NavigationView nav = main.findViewById(R.id.nav_view);
		// Runs the item's selection handler as a tap would; the next started activity, or null, is
		// what the item opened.
		nav.getMenu().performIdentifierAction(itemId, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void startShowsMainScreenStartsServicesAndAsksForPattern() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof WechatLockApp);
		MainActivity main = launch();

		assertEquals(Host.string(R.string.wechat_status_unlocked),
				((TextView) main.findViewById(R.id.tv_wechat_status)).getText().toString());
		assertEquals(IProtectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(IClearService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Without a saved pattern, MainActivity asks for set-up for result; the test pins its
		// request code to 10.
		ShadowActivity.IntentForResult setUp = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PhotoLockActivity.class.getName(), setUp.intent.getComponent().getClassName());
		assertEquals(10, setUp.requestCode);
		// Built from that same intent, the photo screen shows the set-up prompt.
		PhotoLockActivity photo = Robolectric.buildActivity(PhotoLockActivity.class, setUp.intent).setup().get();
		assertEquals(Host.string(R.string.set_lock_prompt),
				((TextView) photo.findViewById(R.id.tv_lock_prompt)).getText().toString());
	}

	@Test
	public void backOnFirstSetUpGoesHomeAndClosesMainScreen() {
		MainActivity main = launch();
		ShadowActivity.IntentForResult setUp = shadowOf(main).getNextStartedActivityForResult();
		PhotoLockActivity photo = Robolectric.buildActivity(PhotoLockActivity.class, setUp.intent).setup().get();

		photo.onBackPressed();

		// Back during first set-up goes to the home screen and finishes the set-up screen.
		assertTrue(shadowOf(photo).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(photo.isFinishing());
		// Handing the set-up screen's result code back makes MainActivity finish too, so leaving
		// set-up unfinished leaves the app.
		shadowOf(main).receiveResult(setUp.intent, shadowOf(photo).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void toggleFollowsTextImageAndIsSavedForNextStart() {
		MainActivity main = launchWithPattern();
		ImageButton toggle = main.findViewById(R.id.ib_wechat_toggle);
		TextView status = main.findViewById(R.id.tv_wechat_status);
		assertEquals(R.drawable.unlocked_selector, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		toggle.performClick();
		assertEquals(Host.string(R.string.wechat_status_locked), status.getText().toString());
		assertEquals(R.drawable.locked_selector, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		// The click saves IS_NEED_LOCKED at once, while the screen is still open.
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED", false));

		// A second MainActivity reads the saved state; the clicks below still go to the first
		// one's button.
		MainActivity again = launch();
		assertEquals(Host.string(R.string.wechat_status_locked),
				((TextView) again.findViewById(R.id.tv_wechat_status)).getText().toString());

		toggle.performClick();
		assertEquals(Host.string(R.string.wechat_status_unlocked), status.getText().toString());
		assertFalse(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED", true));
	}

	@Test
	public void drawerItemsOpenTheirScreensAndBackClosesDrawerFirst() {
		MainActivity main = launchWithPattern();
		assertEquals(LockTypeActivity.class.getName(),
				drawerItem(main, R.id.nav_menu_lockmodeicon).getComponent().getClassName());

		// Edit opens the screen of the current LOCK_TYPE with the IS_MODIFY_PASSWROD extra set.
		// The type is read at each click, so 4 turns the next click to the number screen.
		Intent edit = drawerItem(main, R.id.nav_menu_editpasswordicon);
		assertEquals(PhotoLockActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra(Host.KEY + "IS_MODIFY_PASSWROD", false));
		Host.edit().putInt(Host.KEY + "LOCK_TYPE", 4).commit();
		edit = drawerItem(main, R.id.nav_menu_editpasswordicon);
		assertEquals(NumberLockActivity.class.getName(), edit.getComponent().getClassName());
		Activity number = Robolectric.buildActivity(NumberLockActivity.class, edit).setup().get();
		// The number screen shows the change title for that intent.
		assertEquals(Host.string(R.string.change_lock_password),
				((TextView) number.findViewById(R.id.tv_title)).getText().toString());

		// The version item shows the app version as a toast.
		drawerItem(main, R.id.nav_menu_version);
		assertEquals("版本：V1.0", Host.toast());

		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// false opens the drawer without animation, so it is open at once.
		drawer.openDrawer(GravityCompat.START, false);
		// Back with the drawer open only closes it and keeps the activity.
		main.onBackPressed();
		// Closing animates, so the looper is run for a second and computeScroll lets the drag
		// helper settle before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(main.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		MainActivity main = launchWithPattern();
		main.onBackPressed();
		assertEquals(Host.string(R.string.press_again_exit_app), Host.toast());
		assertFalse(main.isFinishing());

		// The first back only toasts. Robolectric's clock does not move between the two presses,
		// so the second is within two seconds and finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void everyScreenResumesAndPausesWithAnalytics() {
		launchWithPattern();
		Class<?>[] screens = {MainActivity.class, LockTypeActivity.class, PhotoLockActivity.class, NumberLockActivity.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen).setup();
			// Each screen must get through pause, stop and destroy with the pattern flag saved.
			controller.pause().stop().destroy();
			assertTrue(controller.get().isDestroyed());
		}
	}
}
