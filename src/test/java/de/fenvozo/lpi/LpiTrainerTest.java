package de.fenvozo.lpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LpiTrainerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newDatabase() throws Exception {
		// the singleton outlives a test under Robolectric: each test opens its own database
		Field instance = LpiData.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private <T extends Activity> T start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	private Question startFromLauncher() throws Exception {
		return start(context.getPackageManager().getLaunchIntentForPackage("de.fenvozo.lpi"));
	}

	// a touch on an answer: the check box where it takes clicks itself (single choice), else the list row
	private static void tap(Question q, int position) {
		View row = q.answerListView.getChildAt(position);
		if (row.isClickable())
			row.performClick();
		else
			q.answerListView.performItemClick(row, position, q.adapter.getItemId(position));
	}

	private static void press(View button) {
		button.performClick();
		idle();
	}

	private static boolean[] checks(Question q) {
		boolean[] checked = new boolean[q.answerCount];
		for (int i = 0; i < q.answerCount; i++)
			checked[i] = ((CheckBox) q.answerListView.getChildAt(i)).isChecked();
		return checked;
	}

	// the bank's correct answers of the question on screen
	private static boolean[] correct(Question q) {
		boolean[] correct = new boolean[q.answerCount];
		for (int i = 0; q.aCursor.moveToPosition(i); i++)
			correct[i] = q.aCursor.getInt(q.aCursor.getColumnIndexOrThrow("correct")) == 1;
		return correct;
	}

	private static int count(boolean[] flags) {
		int n = 0;
		for (boolean flag : flags)
			if (flag)
				n++;
		return n;
	}

	// answers the even questions right and the odd ones with one wrong answer, then presses Finish
	private Results finishTest(List<boolean[]> tapped) throws Exception {
		Question q = startFromLauncher();
		for (int i = 0; i < q.testLength; i++) {
			boolean[] correct = correct(q);
			boolean[] taps = new boolean[correct.length];
			for (int a = 0; a < correct.length; a++)
				taps[a] = i % 2 == 0 ? correct[a] : !correct[a] && count(taps) == 0;
			for (int a = 0; a < taps.length; a++)
				if (taps[a])
					tap(q, a);
			tapped.add(taps);
			assertEquals(i == q.testLength - 1 ? "Finish" : " >> ", q.fwdButton.getText().toString());
			q.fwdButton.performClick();
			if (i < q.testLength - 1)
				idle();
		}
		return start(shadowOf(q).getNextStartedActivity());
	}

	@Test
	public void launcherStartsTestWithFirstQuestion() throws Exception {
		Question q = startFromLauncher();
		assertEquals(10, q.testLength);
		assertEquals("Question 1.\n", q.questionNumber.getText().toString());
		String text = q.questionText.getText().toString();
		assertTrue(text, text.startsWith(questionOf(q)));
		assertTrue(q.answerCount >= 2);
		StringBuilder screen = new StringBuilder(q.questionNumber.getText()).append(text);
		for (int i = 0; i < q.answerCount; i++) {
			CheckBox box = (CheckBox) q.answerListView.getChildAt(i);
			assertFalse(box.isChecked());
			q.aCursor.moveToPosition(i);
			assertEquals(q.aCursor.getString(1), box.getText().toString());
			screen.append("\n[ ] ").append(box.getText());
		}
		assertFalse(q.bckButton.isEnabled());
		assertEquals(" >> ", q.fwdButton.getText().toString());
		System.out.println(screen);
	}

	private String questionOf(Question q) {
		android.database.Cursor c = LpiData.getInstance(context).getReadableDatabase().rawQuery(
			"SELECT question FROM questions WHERE _id = (SELECT qid FROM mcanswers WHERE _id = ?)",
			new String[] {Long.toString(q.adapter.getItemId(0))});
		c.moveToNext();
		String question = c.getString(0);
		c.close();
		return question;
	}
}
