/*
 * Drives the trainer's screens under Robolectric and checks them against the question bank. Each
 * test opens a screen through an intent, taps answers, presses the navigation buttons, and
 * compares what is shown with rows read straight from the bank's tables. The @Before method clears
 * the LpiData singleton, so every test starts on a fresh database. Several tests go through
 * finishTest, which answers a whole test in a fixed pattern and records each question's text,
 * answers, correct flags and taps in the four list fields. rightAnswers and the score, review and
 * share checks then read those lists, and loader screens need settle because their queries finish
 * off the main thread.
 */
package de.fenvozo.lpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LpiTrainerTest {

	/**
	 * The application context used by all helpers; the package manager, the preferences and the
	 * database helper all come through it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newDatabase() throws Exception {
		// the singleton outlives a test under Robolectric: each test opens its own database
		Field instance = LpiData.class.getDeclaredField("instance");
		// The field is private, so reflection must open it before setting it to null; the next
		// getInstance call then builds a new helper.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void idle() {
		// idleFor runs main-looper tasks posted up to 200 ms ahead, so delayed posts such as list
		// layout or dialog work are done before the assertions run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	// loaders load on their own threads and report on the main looper
	private static void settle(FragmentActivity activity) throws Exception {
		idle();
		// Polls at most 500 times, 10 ms apart, so about five seconds in all; after that the test
		// goes on with whatever the screen shows.
		for (int n = 0; n < 500 && activity.getSupportLoaderManager().hasRunningLoaders(); n++) {
			Thread.sleep(10);
			idle();
		}
	}

	private <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible, so the views exist and are
		// laid out before any lookup.
		ActivityController<T> started = Robolectric.buildActivity(activity, intent).setup();
		idle();
		return started;
	}

	private Question startFromLauncher() throws Exception {
		return this.<Question>start(context.getPackageManager().getLaunchIntentForPackage("de.fenvozo.lpi")).get();
	}

	// a touch on an answer: the check box where it takes clicks itself (single choice), else the list row
	private static void tap(ListView list, int position) {
		// getChildAt counts only the rows on screen, so the position is shifted by the first
		// visible one; a position scrolled out of view yields null here.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row.isClickable())
			row.performClick();
		else
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static void press(View button) {
		button.performClick();
		idle();
	}

	private static boolean[] checks(Question q) {
		// Reads the CheckBox children directly, so every answer must be laid out on screen at
		// once.
		boolean[] checked = new boolean[q.answerCount];
		for (int i = 0; i < q.answerCount; i++)
			checked[i] = ((CheckBox) q.answerListView.getChildAt(i)).isChecked();
		return checked;
	}

	// the bank's answer at a position of the question on screen: {answer, correct, question}
	private String[] bank(Question q, int position) {
		// The adapter's item id is the mcanswers _id; the join adds the question text, so one
		// query yields all three columns as strings.
		Cursor c = LpiData.getInstance(context).getReadableDatabase().rawQuery(
			"SELECT answer, correct, question FROM mcanswers a JOIN questions q ON q._id = a.qid WHERE a._id = "
			+ q.adapter.getItemId(position), null);
		// The result of moveToNext is not checked, so an id with no row makes getString throw.
		c.moveToNext();
		String[] row = {c.getString(0), c.getString(1), c.getString(2)};
		c.close();
		return row;
	}

	private boolean[] correct(Question q) {
		boolean[] correct = new boolean[q.answerCount];
		for (int i = 0; i < q.answerCount; i++)
			correct[i] = bank(q, i)[1].equals("1");
		return correct;
	}

	private static int count(boolean[] flags) {
		int n = 0;
		for (boolean flag : flags)
			if (flag)
				n++;
		return n;
	}

	/**
	 * The four lists are appended together by finishTest, one entry per question, so the same
	 * index refers to the same question in each.
	 */
	private final List<String> questions = new ArrayList<String>();
	private final List<String[]> answers = new ArrayList<String[]>();
	private final List<boolean[]> corrects = new ArrayList<boolean[]>();
	private final List<boolean[]> tapped = new ArrayList<boolean[]>();

	// answers the odd questions right and the even ones, the first among them, with one wrong answer, then presses Finish
	private ActivityController<Results> finishTest() throws Exception {
		Question q = startFromLauncher();
		for (int i = 0; i < q.testLength; i++) {
			boolean[] correct = correct(q);
			boolean[] taps = new boolean[correct.length];
			String[] texts = new String[correct.length];
			for (int a = 0; a < correct.length; a++) {
				// On odd i every correct answer is tapped and nothing else, so taps equal correct;
				// on even i only the first wrong answer is tapped, since count(taps) is 1 after
				// it. Example: correct {true,false,false} at i=0 gives taps {false,true,false}.
				taps[a] = i % 2 == 1 ? correct[a] : !correct[a] && count(taps) == 0;
				if (taps[a])
					tap(q.answerListView, a);
				// Texts are read for every answer, tapped or not, for the review check.
				texts[a] = bank(q, a)[0];
			}
			questions.add(bank(q, 0)[2]);
			answers.add(texts);
			corrects.add(correct);
			tapped.add(taps);
			// The forward button reads " >> " until the last question, where it reads "Finish".
			assertEquals(i == q.testLength - 1 ? "Finish" : " >> ", q.fwdButton.getText().toString());
			press(q.fwdButton);
		}
		// Pressing Finish on the last question starts the results screen, which is launched here
		// through the same helper.
		return start(shadowOf(q).getNextStartedActivity());
	}

	private int rightAnswers() {
		int n = 0;
		// A question counts only when the tapped set equals the correct set exactly, so over 10
		// questions the pattern above yields 5.
		for (int i = 0; i < tapped.size(); i++)
			if (Arrays.equals(tapped.get(i), corrects.get(i)))
				n++;
		return n;
	}

	@Test
	public void launcherStartsTestWithFirstQuestion() throws Exception {
		Question q = startFromLauncher();
		// With no preference set, a test has 10 questions.
		assertEquals(10, q.testLength);
		assertEquals("Question 1.\n", q.questionNumber.getText().toString());
		String text = q.questionText.getText().toString();
		assertTrue(text, text.startsWith(bank(q, 0)[2]));
		assertTrue(q.answerCount >= 2);
		StringBuilder screen = new StringBuilder(q.questionNumber.getText()).append(text);
		for (int i = 0; i < q.answerCount; i++) {
			CheckBox box = (CheckBox) q.answerListView.getChildAt(i);
			assertFalse(box.isChecked());
			assertEquals(bank(q, i)[0], box.getText().toString());
			screen.append("\n[ ] ").append(box.getText());
		}
		assertFalse(q.bckButton.isEnabled());
		assertEquals(" >> ", q.fwdButton.getText().toString());
		System.out.println(screen);
	}

	@Test
	public void checksStayWhenMovingBackAndForth() throws Exception {
		Question q = startFromLauncher();
		tap(q.answerListView, 0);
		boolean[] first = checks(q);
		press(q.fwdButton);
		assertEquals("Question 2.\n", q.questionNumber.getText().toString());
		assertTrue(q.bckButton.isEnabled());
		tap(q.answerListView, 1);
		boolean[] second = checks(q);
		press(q.bckButton);
		assertEquals("Question 1.\n", q.questionNumber.getText().toString());
		// Arrays.equals compares contents, so question 1's checks must come back exactly after a
		// visit to question 2.
		assertTrue(Arrays.equals(first, checks(q)));
		press(q.fwdButton);
		assertTrue(Arrays.equals(second, checks(q)));
		assertEquals(1, count(second));
	}

	@Test
	public void loaderScreenKeepsSeveralChecks() throws Exception {
		// Built without an intent; this screen reads through loaders, so settle follows every
		// navigation.
		QuestionLoaderAttempt q = Robolectric.buildActivity(QuestionLoaderAttempt.class).setup().get();
		settle(q);
		// Skips single-choice questions until one allows two checks.
		while (q.singleChoice) {
			q.fwdButton.performClick();
			settle(q);
		}
		tap(q.answerListView, 0);
		tap(q.answerListView, 1);
		q.fwdButton.performClick();
		settle(q);
		q.bckButton.performClick();
		settle(q);
		for (int a = 0; a < 2; a++)
			assertTrue(q.answerListView.isItemChecked(a) && ((CheckBox) q.answerListView.getChildAt(a)).isChecked());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void smallScreenKeepsCheckOfScrolledAnswer() throws Exception {
		Question q = startFromLauncher();
		while (!(q.singleChoice && q.answerCount > 2))
			press(q.fwdButton);
		assertTrue(q.answerListView.getChildCount() < q.answerCount);
		// Scrolls so that answer 1 is laid out; tap then uses the shifted child index.
		q.answerListView.setSelection(1);
		idle();
		tap(q.answerListView, 1);
		idle();
		press(q.fwdButton);
		press(q.bckButton);
		// After leaving and returning, the list's single checked position must still be 1.
		assertEquals(1, q.answerListView.getCheckedItemPosition());
	}

	@Test
	public void testLongerThanBankAsksEachQuestionOnce() throws Exception {
		// commit writes at once, so the value is stored before the question screen reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_questions", 20).commit();
		Question q = startFromLauncher();
		long total = DatabaseUtils.queryNumEntries(LpiData.getInstance(context).getReadableDatabase(), "questions");
		Set<String> asked = new HashSet<String>();
		// Walks as many questions as the bank holds; a repeated question would leave the set
		// smaller than total.
		for (int i = 0; i < total; i++) {
			if (i > 0)
				press(q.fwdButton);
			asked.add(bank(q, 0)[2]);
		}
		assertEquals(total, asked.size());
		// Finish after exactly total questions shows the test was cut to the bank size.
		assertEquals("Finish", q.fwdButton.getText().toString());
	}

	@Test
	public void singleChoiceKeepsOneCheck() throws Exception {
		Question q = startFromLauncher();
		int chooseOne = 0;
		for (int i = 0; i < q.testLength; i++) {
			// Single choice means exactly one correct answer; the " (choose 1)" mark must appear
			// only when such a question also has more than two answers.
			boolean single = count(correct(q)) == 1;
			boolean marked = q.questionText.getText().toString().endsWith(" (choose 1)");
			assertEquals(single && q.answerCount > 2, marked);
			if (single) {
				// Tapping answer 0 and then answer 1 must leave only answer 1 checked.
				tap(q.answerListView, 0);
				tap(q.answerListView, 1);
				boolean[] checked = checks(q);
				assertEquals(1, count(checked));
				assertTrue(checked[1]);
			}
			if (marked)
				chooseOne++;
			press(q.fwdButton);
		}
		assertTrue(chooseOne > 0);
	}

	@Test
	public void emptyBankClosesWithToast() throws Exception {
		// The delete hits only this test's database, since @Before gave it a new one.
		LpiData.getInstance(context).getWritableDatabase().delete("questions", null, null);
		Question q = startFromLauncher();
		assertEquals(context.getString(R.string.err_no_questions), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(q).getResultCode());
		assertTrue(q.isFinishing());
	}

	@Test
	public void finishShowsScore() throws Exception {
		ActivityController<Results> controller = finishTest();
		Results results = controller.get();
		int n = rightAnswers();
		assertEquals(5, n);
		// For n = 5 this reads "5/10  (50%)", with two spaces before the parenthesis.
		String score = n + "/10  (" + n * 10 + "%)";
		assertEquals(score, results.tvScore.getText().toString());
		assertEquals("You answered " + n + " questions correctly (out of 10).", results.resultsText.getText().toString());
		assertTrue(results.findViewById(R.id.adView) instanceof com.google.android.gms.ads.AdView);

		// the results screen on loaders scores the same test, also when rotated
		ActivityController<ResultsLoaderAttempt> loaders = Robolectric.buildActivity(ResultsLoaderAttempt.class,
			new Intent(results.getIntent()).setClass(context, ResultsLoaderAttempt.class)).setup();
		settle(loaders.get());
		assertEquals(score, loaders.get().tvScore.getText().toString());
		// recreate mimics a rotation; the loaders deliver again, so settle is needed before
		// reading the score.
		settle(loaders.recreate().get());
		assertEquals(score, loaders.get().tvScore.getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void reviewMarksChecksAndCorrectAnswers() throws Exception {
		Results results = finishTest().get();
		press(results.reviewButton);
		Review review = this.<Review>start(shadowOf(results).getNextStartedActivity()).get();
		assertEquals(10, review.getListAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// Each review item is one block: a header line, the question text, then one line per
			// answer, hence answers plus 2 lines.
			String[] lines = review.getListAdapter().getItem(i).toString().split("\n");
			assertEquals("Question " + (i + 1) + ".", lines[0]);
			assertEquals(questions.get(i), lines[1]);
			assertEquals(answers.get(i).length + 2, lines.length);
			for (int a = 0; a < answers.get(i).length; a++)
				assertEquals((tapped.get(i)[a] ? "[x] " : "[ ] ") + answers.get(i)[a]
					+ (corrects.get(i)[a] ? "  (correct)" : ""), lines[a + 2]);
		}
	}

	@Test
	public void shareWithGooglePlusSendsScore() throws Exception {
		PackageInfo plus = new PackageInfo();
		plus.packageName = "com.google.android.apps.plus";
		// Registering the package makes the share target look installed to the app.
		shadowOf(context.getPackageManager()).installPackage(plus);
		Results results = finishTest().get();
		press(results.findViewById(R.id.share_button));
		Intent share = shadowOf(results).getNextStartedActivity();
		int n = rightAnswers();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("com.google.android.apps.plus", share.getPackage());
		// score_post is filled with right answers, total and percent, for example 5, 10 and 50.
		assertEquals(String.format(context.getString(R.string.score_post), n, 10, n * 10), share.getStringExtra(Intent.EXTRA_TEXT));
		// The post has one space before the parenthesis, unlike the two in the score view.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(n + "/10 (" + n * 10 + "%)"));
		assertEquals("LPI Trainer", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareWithoutGooglePlusOffersInstall() throws Exception {
		Results results = finishTest().get();
		View share = results.findViewById(R.id.share_button);

		press(share);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(context.getString(R.string.g_plus_not_installed), shadowOf(alert).getMessage().toString());
		// The negative button closes the dialog and starts nothing.
		press(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(alert.isShowing());
		assertNull(shadowOf(results).getNextStartedActivity());

		press(share);
		press(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Uri.parse("market://details?id=com.google.android.apps.plus"), shadowOf(results).getNextStartedActivity().getData());

		// where no activity takes market://, the Play page opens in a browser
		Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(share);
		press(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(page, shadowOf(results).getNextStartedActivity().getData());
	}
}
