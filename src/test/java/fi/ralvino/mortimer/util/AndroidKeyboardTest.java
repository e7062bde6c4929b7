/*
 * One test walks AndroidKeyboard through four sessions in a started game. The first types text,
 * sets it from code and presses Enter. The second presses back. The third is closed from code. In
 * the fourth the text is set from another thread and the IME action is sent. What reached Unity is
 * read from the log through AppHarness.unityMessages, so each check looks for one formatted
 * message such as "AndroidHideKeyboard.Done(vote)".
 */
package fi.ralvino.mortimer.util;

import static jp.valdefen.president.AppHarness.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Collections;

import jp.valdefen.president.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest {

	/**
	 * The keyboard's field lives in a dialog; this finds the first EditText in the latest dialog's
	 * view tree.
	 */
	private static EditText openedField(String text) {
		AndroidKeyboard.open(text);
		assertTrue(AndroidKeyboard.isVisible());
		return AppHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
	}

	@Test
	public void typingActionKeyBackAndCloseReachUnity() throws Exception {
		// The game must be started first, so the keyboard has an activity to open its dialog on.
		AppHarness.start();
		EditText field = openedField("abc");
		assertEquals("abc", AndroidKeyboard.getText());
		// Appending fires the text watcher, which reports the whole text, abcd, and not only the
		// added letter.
		field.append("d");
		assertTrue(unityMessages().contains("AndroidHideKeyboard.TextChange(abcd)"));
		AndroidKeyboard.setText("vote");
		assertEquals("vote", field.getText().toString());
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(unityMessages().contains("AndroidHideKeyboard.Done(vote)"));
		assertTrue(AndroidKeyboard.isDone() && !AndroidKeyboard.isCanceled());
		assertFalse(AndroidKeyboard.isVisible());

		field = openedField("x");
		// Back arrives through onKeyPreIme, before the IME would consume it, and cancels with the
		// current text.
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(unityMessages().contains("AndroidHideKeyboard.Cancel(x)"));
		assertTrue(AndroidKeyboard.isCanceled());

		openedField("y");
		AndroidKeyboard.close();
		// Checks the count, not only presence: closing from code sends the Cancel exactly once.
		assertEquals(1, Collections.frequency(unityMessages(), "AndroidHideKeyboard.Cancel(y)"));
		assertFalse(AndroidKeyboard.isVisible());

		// From Unity's own thread the text is set on the UI thread; the IME's action button sends no key event.
		field = openedField("z");
		Thread unityThread = new Thread(() -> AndroidKeyboard.setText("ok"));
		unityThread.start();
		unityThread.join();
		// Set from another thread, the text does not change until the main looper runs what was
		// posted to it.
		assertEquals("z", field.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ok", field.getText().toString());
		// Called directly, with no key event, as an IME action button would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(unityMessages().contains("AndroidHideKeyboard.Done(ok)"));
	}
}
