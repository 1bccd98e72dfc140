/*
 * Robolectric tests drive the gesture lock screen with synthetic touches on its grid, then check
 * its prompt text, toasts, stored preferences and the activities it starts. The static helpers
 * stand in for the user: draw traces a stroke, answer fills and confirms the security question
 * dialog, and openForgotDialogOffering opens that dialog from the forgot link. Each test reaches
 * the screen in one of three ways: through MainActivity's first-run launch, from the drawer, or as
 * a plain lock launch after savePattern has seeded a saved pattern. All stored keys are read and
 * written with the Host.KEY prefix.
 */
package com.fenmeno.wechatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenmeno.wechatlock.activity.MainActivity;
import com.fenmeno.wechatlock.activity.PhotoLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoLockActivityTest {

	@Before
	public void bindProtectService() {
		// Runs before every test, ahead of any activity being built in it.
		Host.protectServiceForBinding();
	}

	/** A finger down on the first cell, moving over the others in turn, then up. */
	static void draw(Activity screen, int... cells) {
		ViewGroup grid = screen.findViewById(R.id.id_gestureLockViewGroup);
		// One timestamp serves as both down time and event time for every event of the stroke.
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			View cell = grid.getChildAt(cells[i]);
			// Centre of the cell in the grid's own coordinates, since getLeft and its siblings are
			// relative to the parent; a cell spanning 100 to 200 gives 150.
			float x = (cell.getLeft() + cell.getRight()) / 2f;
			float y = (cell.getTop() + cell.getBottom()) / 2f;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			// ACTION_UP goes out once, at the last cell's centre; a one-cell stroke is just DOWN
			// then UP.
			if (i == cells.length - 1) {
				grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	static String prompt(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_lock_prompt)).getText().toString();
	}

	/** Types the answer into the question dialog and confirms it. */
	static void answer(String text) {
		// Takes whichever dialog was shown last, so the dialog must already be open when this is
		// called.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_answer)).setText(text);
		dialog.findViewById(R.id.btn_conform).performClick();
	}

	/** Clicks the forgot link; the question dialog offers the saved question alone. */
	static void openForgotDialogOffering(Activity screen, int savedQuestion) {
		screen.findViewById(R.id.tv_forget_password).performClick();
		Spinner question = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner_question_choose);
		// The spinner offers exactly one entry, and the next check requires it to be the
		// question_choose entry at the saved index.
		assertEquals(1, question.getAdapter().getCount());
		assertEquals(screen.getResources().getStringArray(R.array.question_choose)[savedQuestion], question.getAdapter().getItem(0));
	}

	private static PhotoLockActivity setUpScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a fresh start MainActivity launches the set-up screen for a result; reusing that
		// intent keeps whatever extras it carries.
		Intent setUp = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PhotoLockActivity.class, setUp).setup().get();
	}

	private static void savePattern(String pattern) {
		// commit writes synchronously, so the screen built next reads a pattern with question
		// index 2, answer 北京 and the lock-again flag set.
		Host.edit().putString(Host.KEY + "PASSWORD", pattern).putBoolean(Host.KEY + "IS_SETTED_PASSWORD", true)
				.putInt(Host.KEY + "QUESTION", 2).putString(Host.KEY + "ANSWER", "北京")
				.putBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", true).commit();
	}

	/** The lock screen as IProtectService starts it. */
	private static PhotoLockActivity unlockScreen() {
		// An explicit component with only the new-task flag and no extras, unlike the set-up
		// intent.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.fenmeno.wechatlock", PhotoLockActivity.class.getName());
		return Robolectric.buildActivity(PhotoLockActivity.class, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	@Test
	public void setPatternTwiceThenQuestionSavesAll() {
		PhotoLockActivity photo = setUpScreen();
		// Cell indices are stored in drawing order as a string, so this stroke is saved as "0125".
		draw(photo, 0, 1, 2, 5);
		assertEquals(Host.string(R.string.set_lock_again_prompt), prompt(photo));
		draw(photo, 0, 1, 2, 5);
		answer("北京");

		assertEquals("0125", Host.prefs().getString(Host.KEY + "PASSWORD", null));
		// Index 0 is expected because the question spinner is never changed from its first entry.
		assertEquals(0, Host.prefs().getInt(Host.KEY + "QUESTION", -1));
		assertEquals("北京", Host.prefs().getString(Host.KEY + "ANSWER", null));
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_SETTED_PASSWORD", false));
		assertEquals(MainActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-10, shadowOf(photo).getResultCode());
		assertTrue(photo.isFinishing());
	}

	@Test
	public void setPatternRefusesShortDifferentAndEmptyAnswer() {
		PhotoLockActivity photo = setUpScreen();
		// Three cells are too short: a length toast, and the prompt stays on the first-stroke
		// text.
		draw(photo, 0, 1, 2);
		assertEquals(Host.string(R.string.password_length_error), Host.toast());
		assertEquals(Host.string(R.string.set_lock_prompt), prompt(photo));

		draw(photo, 0, 1, 2, 5);
		// A second stroke that differs in one cell, or in length as on the next draw, is rejected
		// as different.
		draw(photo, 0, 1, 2, 4);
		assertEquals(Host.string(R.string.password_dif), Host.toast());
		draw(photo, 0, 1, 2, 5, 8);
		assertEquals(Host.string(R.string.password_dif), Host.toast());

		draw(photo, 0, 1, 2, 5);
		// A whitespace-only answer is refused, so nothing is saved and the screen stays open.
		answer("  ");
		assertEquals(Host.string(R.string.answer_can_not_empty), Host.toast());
		assertNull(Host.prefs().getString(Host.KEY + "PASSWORD", null));
		assertFalse(photo.isFinishing());
	}

	@Test
	public void eachCellCountsOnceInTheOrderDrawn() {
		PhotoLockActivity photo = setUpScreen();
		// Cells already in the stroke are skipped, so 6,3,6,0,1,3 records "6301", which the second
		// stroke then matches.
		draw(photo, 6, 3, 6, 0, 1, 3);
		draw(photo, 6, 3, 0, 1);
		answer("a");
		assertEquals("6301", Host.prefs().getString(Host.KEY + "PASSWORD", null));
	}

	@Test
	public void modifyPatternFromDrawerSavesTheNewOne() {
		savePattern("0125");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_menu_editpasswordicon, 0);
		PhotoLockActivity photo = Robolectric.buildActivity(PhotoLockActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// The old pattern must be matched first: a wrong one toasts an error, the right one
		// switches the prompt to a new pattern.
		draw(photo, 0, 1, 2, 4);
		assertEquals(Host.string(R.string.password_error), Host.toast());
		draw(photo, 0, 1, 2, 5);
		assertEquals(Host.string(R.string.input_new_password), prompt(photo));
		draw(photo, 3, 4, 5, 8);
		assertEquals(Host.string(R.string.set_lock_again_prompt), prompt(photo));
		draw(photo, 3, 4, 5, 8);

		assertEquals("3458", Host.prefs().getString(Host.KEY + "PASSWORD", null));
		assertTrue(photo.isFinishing());
	}

	@Test
	public void unlockWithSavedPatternClearsLockAgain() {
		savePattern("0125");
		PhotoLockActivity photo = unlockScreen();
		// A wrong pattern neither finishes the screen nor clears the lock-again flag.
		draw(photo, 0, 1, 2, 4);
		assertFalse(photo.isFinishing());
		assertTrue(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", false));

		draw(photo, 0, 1, 2, 5);
		assertFalse(Host.prefs().getBoolean(Host.KEY + "IS_NEED_LOCKED_AGAIN", true));
		assertTrue(photo.isFinishing());
	}

	@Test
	public void fifthWrongPatternToastsAndTakesNoMore() {
		savePattern("0125");
		PhotoLockActivity photo = unlockScreen();
		// Four wrong strokes raise no toast; only the fifth toasts the count.
		for (int i = 0; i < 4; i++) {
			draw(photo, 0, 1, 2);
		}
		assertNull(Host.toast());
		draw(photo, 0, 1, 2);
		assertEquals("错误5次...", Host.toast());

		// Once five wrong strokes are reached, even the correct pattern does not finish the
		// screen.
		draw(photo, 0, 1, 2, 5);
		assertFalse(photo.isFinishing());
	}

	@Test
	public void forgottenPatternRightAnswerClearsItAndMainAsksAgain() {
		savePattern("0125");
		PhotoLockActivity photo = unlockScreen();
		openForgotDialogOffering(photo, 2);

		// A wrong answer only toasts; the right one clears the pattern and answer, removes the set
		// flag and starts MainActivity.
		answer("上海");
		assertEquals(Host.string(R.string.answer_is_wrong), Host.toast());
		answer("北京");
		assertNull(Host.prefs().getString(Host.KEY + "PASSWORD", null));
		assertNull(Host.prefs().getString(Host.KEY + "ANSWER", null));
		assertFalse(Host.prefs().contains(Host.KEY + "IS_SETTED_PASSWORD"));
		Intent main = shadowOf(photo).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent setUp = shadowOf(again).getNextStartedActivityForResult().intent;
		// The default is true, so false here means the extra is present and false.
		assertFalse(setUp.getBooleanExtra(Host.KEY + "IS_SETTED_PASSWORD", true));
	}
}
