/*
 * Checks the number lock screens with Robolectric: choosing the lock type, setting a PIN, changing
 * it from the drawer, unlocking, and the forgotten-PIN path. Keys are pressed through KEYS and the
 * dots are read back as drawable resources, while savePin writes the settings of a user who
 * already chose the number lock.
 */
package com.fenmeno.wechatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenmeno.wechatlock.activity.LockTypeActivity;
import com.fenmeno.wechatlock.activity.MainActivity;
import com.fenmeno.wechatlock.activity.NumberLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberLockActivityTest {

	/**
	 * Indexed by digit, so type maps '7' to KEYS[7]; any other character would fall outside the
	 * array.
	 */
	private static final int[] KEYS = {R.id.ib_num_lock0, R.id.ib_num_lock1, R.id.ib_num_lock2, R.id.ib_num_lock3,
			R.id.ib_num_lock4, R.id.ib_num_lock5, R.id.ib_num_lock6, R.id.ib_num_lock7, R.id.ib_num_lock8, R.id.ib_num_lock9};

	@Before
	public void bindProtectService() {
		Host.protectServiceForBinding();
	}

	private static void type(Activity screen, String digits) {
		for (char digit : digits.toCharArray()) {
			screen.findViewById(KEYS[digit - '0']).performClick();
		}
	}

	private static int dot(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void savePin(String pin) {
		// LOCK_TYPE 4 is the number lock. QUESTION 1 and ANSWER feed the forgotten-PIN dialog, and
		// lock-again starts true, as on a fresh visit.
		Host.edit().putString(Host.KEY + "NUM_PASSWORD", pin).putBoolean(Host.KEY + "IS_SETTED_NUM_PASSWORD", true)
				.putBoolean(Host.KEY + "IS_SETTED_PASSWORD", true).putInt(Host.KEY + "LOCK_TYPE", 4)
				.putInt(Host.KEY + "QUESTION", 1).putString(Host.KEY + "ANSWER", "妈妈")
				.putBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", true).commit();
	}

	private static NumberLockActivity unlockScreen() {
		// An explicit component with FLAG_ACTIVITY_NEW_TASK and no modify extra puts the screen in
		// unlock mode.
		Intent intent = new Intent().setClassName("com.fenmeno.wechatlock", NumberLockActivity.class.getName());
		return Robolectric.buildActivity(NumberLockActivity.class, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	private static NumberLockActivity modifyScreenFromDrawer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_menu_editpasswordicon, 0);
		return Robolectric.buildActivity(NumberLockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void lockTypeCoversCurrentAndSavesChoiceOpeningPinSetUp() {
		LockTypeActivity type = Robolectric.buildActivity(LockTypeActivity.class).setup().get();
		ImageButton photo = type.findViewById(R.id.ib_photo_lock);
		ImageButton number = type.findViewById(R.id.ib_num_lock);
		// The cover marks the current type: with nothing saved, the photo lock is current.
		assertEquals(R.drawable.img_mode_cover, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertNull(number.getDrawable());

		photo.performClick();
		assertEquals(3, Host.prefs().getInt(Host.KEY + "LOCK_TYPE", 0));
		assertNull(shadowOf(type).getNextStartedActivity());

		// Choosing number saves 4, moves the cover, opens PIN set-up and closes the type screen;
		// choosing photo saved 3 and opened nothing.
		number.performClick();
		assertEquals(4, Host.prefs().getInt(Host.KEY + "LOCK_TYPE", 0));
		assertEquals(R.drawable.img_mode_cover, shadowOf(number.getDrawable()).getCreatedFromResId());
		Intent setUp = shadowOf(type).getNextStartedActivity();
		assertEquals(NumberLockActivity.class.getName(), setUp.getComponent().getClassName());
		assertTrue(type.isFinishing());

		LockTypeActivity again = Robolectric.buildActivity(LockTypeActivity.class).setup().get();
		assertEquals(R.drawable.img_mode_cover,
				shadowOf(((ImageButton) again.findViewById(R.id.ib_num_lock)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void setPinTwiceWithDeleteAndMismatch() {
		LockTypeActivity type = Robolectric.buildActivity(LockTypeActivity.class).setup().get();
		type.findViewById(R.id.ib_num_lock).performClick();
		NumberLockActivity pin = Robolectric.buildActivity(NumberLockActivity.class,
				shadowOf(type).getNextStartedActivity()).setup().get();

		// A PIN completes at its fourth digit: 1234 is the first entry and 1235 the confirmation,
		// which fails, toasts and saves nothing.
		type(pin, "1234");
		type(pin, "1235");
		assertEquals(Host.string(R.string.password_dif), Host.toast());
		assertFalse(Host.prefs().contains(Host.KEY + "NUM_PASSWORD"));
		assertEquals(R.drawable.locker_pwd_none, dot(pin, R.id.iv_num_lock4));
		type(pin, "12");
		// Delete removes only the last digit: after 12 and delete, dot 2 is empty and dot 1 is
		// still full.
		pin.findViewById(R.id.ib_num_delete).performClick();
		assertEquals(R.drawable.locker_pwd_none, dot(pin, R.id.iv_num_lock2));
		assertEquals(R.drawable.locker_pwd_have, dot(pin, R.id.iv_num_lock1));
		// 1 plus 234 gives 1234, which matches the kept first entry, so a mismatch discards only
		// the confirmation.
		type(pin, "234");

		assertEquals("1234", Host.prefs().getString(Host.KEY + "NUM_PASSWORD", null));
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_SETTED_NUM_PASSWORD", false));
		// The result code is pinned to -11, and the result intent reports that a PIN is now set.
		assertEquals(-11, shadowOf(pin).getResultCode());
		assertTrue(shadowOf(pin).getResultIntent().getBooleanExtra(Host.KEY + "IS_SETTED_NUM_PASSWORD", false));
		assertTrue(pin.isFinishing());
	}

	@Test
	public void modifyPinFromDrawerSavesTheNewOne() {
		savePin("1234");
		NumberLockActivity pin = modifyScreenFromDrawer();
		// Change first asks for the current PIN; a wrong one toasts and the flow waits.
		type(pin, "1111");
		assertEquals(Host.string(R.string.password_error), Host.toast());
		type(pin, "1234");
		// After 1234 is accepted, 5678 is the new entry and 5679 a failing confirmation.
		type(pin, "5678");
		type(pin, "5679");
		assertEquals(Host.string(R.string.password_dif), Host.toast());
		// Confirming 5678 again saves it, since the first new entry was kept.
		type(pin, "5678");

		assertEquals("5678", Host.prefs().getString(Host.KEY + "NUM_PASSWORD", null));
		assertTrue(pin.isFinishing());
	}

	@Test
	public void backArrowLeavesModifyScreen() {
		savePin("1234");
		NumberLockActivity pin = modifyScreenFromDrawer();
		pin.findViewById(R.id.iv_back).performClick();
		assertTrue(pin.isFinishing());
		assertEquals("1234", Host.prefs().getString(Host.KEY + "NUM_PASSWORD", null));
	}

	@Test
	public void unlockWithSavedPinClearsLockAgain() {
		savePin("1234");
		NumberLockActivity pin = unlockScreen();
		type(pin, "4321");
		assertEquals(Host.string(R.string.password_error), Host.toast());
		assertFalse(pin.isFinishing());
		type(pin, "1234");
		// The right PIN writes lock-again false, which IProtectService honours until a package
		// other than this app comes on top.
		assertFalse(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", true));
		assertTrue(pin.isFinishing());
	}

	@Test
	public void forgottenPinRightAnswerClearsItAndOpensMain() {
		savePin("1234");
		NumberLockActivity pin = unlockScreen();
		// openForgotDialogOffering is passed 1, the QUESTION that savePin stored.
		PhotoLockActivityTest.openForgotDialogOffering(pin, 1);

		// Empty and wrong answers each toast and leave the PIN in place.
		PhotoLockActivityTest.answer("");
		assertEquals(Host.string(R.string.answer_can_not_empty), Host.toast());
		PhotoLockActivityTest.answer("爸爸");
		assertEquals(Host.string(R.string.answer_is_wrong), Host.toast());
		assertEquals("1234", Host.prefs().getString(Host.KEY + "NUM_PASSWORD", null));

		// The right answer removes the PIN and its set flag, then opens MainActivity and closes
		// the lock screen.
		PhotoLockActivityTest.answer("妈妈");
		assertFalse(Host.prefs().contains(Host.KEY + "NUM_PASSWORD"));
		assertFalse(Host.prefs().contains(Host.KEY + "IS_SETTED_NUM_PASSWORD"));
		assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pin.isFinishing());
	}
}
