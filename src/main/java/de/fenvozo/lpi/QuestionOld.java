package de.fenvozo.lpi;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Runs a test of randomly picked questions, one per screen. answered[i][a] records whether answer
 * position a of the i-th test question is checked.
 */
public class QuestionOld extends ListActivity implements View.OnClickListener {

	private LpiData lpi;
	Cursor qCursor;
	Cursor aCursor;
	int questionCount;
	private int qnr;
	private String question;
	private int qid;
	boolean[][] answered;
	SimpleCursorAdapter adapter;
	private String[] FROM;
	private int[] TO;
	Handler handler = new Handler();
	ListView answerListView;
	Button fwdButton;
	Button bckButton;
	int testLength;
	int answerCount;
	boolean singleChoice;
	int listQuestion;
	private List<Integer> qnrList;
	private boolean testFinished;
	TextView questionNumber;
	TextView questionText;
	int singleCheckPos;
	int oldCheckPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.question);

		// Set buttons
		fwdButton = (Button) findViewById(R.id.fwd_button);
		bckButton = (Button) findViewById(R.id.bck_button);

		fwdButton.setOnClickListener(this);
		bckButton.setOnClickListener(this);
		questionNumber = (TextView) findViewById(R.id.question_number);
		questionText = (TextView) findViewById(R.id.question_text);

		// Test length
		testLength = PickerPreferences.getNumberOfQuestions(getBaseContext());

		// Get LpiData
		lpi = LpiData.getInstance(this);

		setQuestionCount();

		// set up test and question array
		if (questionCount == 0) {
			Toast.makeText(this, getString(R.string.err_no_questions),
					Toast.LENGTH_LONG).show();
			// Tells the caller that no test was started. aCursor stays null, so onResume also
			// finishes this activity.
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			// A test asks each question once at most
			if (testLength > questionCount) {
				// genRandList needs at least testLength distinct numbers to choose from; without
				// this clamp its retry loop would never end.
				testLength = questionCount;
			}

			// Question numbers run from 1 to questionCount, so every number up to the row count
			// must exist as a qnr in questions.
			qnrList = genRandList(questionCount, testLength); // list of random
																// question
																// numbers

			// The number of possible answers is a maximum of 9
			answered = new boolean[testLength][9]; // record of questions and
													// answers the user marks

			// Reset question list and start test
			listQuestion = 0;
			testFinished = false;
			showQuestion();
		}
	}

	/**
	 * Show question text and answers
	 */
	private void showQuestion() {
		// Get question number from shuffled list
		qnr = qnrList.get(listQuestion);

		// Set forward and back buttons
		if (listQuestion == 0) {
			bckButton.setEnabled(false);
		} else {
			bckButton.setEnabled(true);
		}

		// Check if last question and make "[finish]" button
		if (listQuestion == testLength - 1) {
			fwdButton.setText("Finish");
		} else {
			// Show forward button as " >> "
			fwdButton.setText(" >> ");
		}

		// Get question text and id
		qCursor = getQuestionCursor();
		// Moves to the first matching row. Only column 0 (_id) and column 1 (question) of that row
		// are used.
		qCursor.moveToNext();
		qid = qCursor.getInt(0);
		question = qCursor.getString(1);

		// Set question number
		questionNumber.setText("Question " + Integer.toString(listQuestion + 1)
				+ ".\n");

		// Get answers
		aCursor = getAnswerCursor();

		FROM = new String[] { "answer" }; // use "answer" as visible text
		// FROM and TO are reassigned by the query helpers, so they are set again here right before
		// the adapter reads them.
		TO = new int[] { R.id.checkid }; // answers are checkboxes in answer
											// view

		// Display answers in list view, with a separate layout from Jelly Bean on
		int answerLayout;

		if (android.os.Build.VERSION.SDK_INT < 16) {
			answerLayout = R.layout.answer;
		} else {
			answerLayout = R.layout.answer_jelly_bean;
		}

		// SimpleCursorAdapter needs an "_id" column in aCursor, which getAnswerCursor selects.
		adapter = new SimpleCursorAdapter(this, answerLayout, aCursor, FROM, TO);

		setListAdapter(adapter);
		adapter.notifyDataSetChanged();

		answerListView = getListView();

		answerListView.setItemsCanFocus(false);
		answerListView.setClickable(true); // propagate click to list item
		answerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// answerCount is the number of answer rows. It must stay at or below 9, the width of an
		// answered row.
		answerCount = answerListView.getAdapter().getCount();
		singleChoice = isSingleChoice();

		if (singleChoice) {
			answerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setCheckListeners();
			// -1 means no answer has been checked yet in this view of the question.
			singleCheckPos = -1;
			oldCheckPos = -1;

			// Add note about how many answers to choose if more than 2 answers
			if (answerCount > 2) {
				// The suffix goes only on the shown text. question is read again from the cursor
				// on every showQuestion.
				question += " (choose 1)";
			}

		}

		questionText.setText(question);

	}

	/**
	 * Attaches click handlers to the rows that are visible 100 ms after the adapter is set. Rows
	 * not laid out by then get no handler.
	 */
	private void setCheckListeners() {
		// Wait briefly so the list rows exist before attaching listeners
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int firstPosition = answerListView.getFirstVisiblePosition();

				for (int i = 0; i < answerCount; i++) {
					final int wantedPosition = i;
					int wantedChild = wantedPosition - firstPosition;
					View row = answerListView.getChildAt(wantedChild);
					if (row == null) {
						continue; // no row out of view to listen on
					}
					CheckBox cb = (CheckBox) row.findViewById(R.id.checkid);
					cb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int firstPosition = answerListView
									.getFirstVisiblePosition();
							// The check left from the previous click becomes the one to clear.
							oldCheckPos = singleCheckPos;

							// if no earlier answer(s) are checked find it (them)
							if (oldCheckPos < 0) {
								// When this view has no check yet, the saved answers are searched
								// instead. If several are saved, the highest position wins.
								for (int i = 0; i < answerCount; i++) {
									if (answered[listQuestion][i]) {
										oldCheckPos = i;
									}
								}
							}
							
							// set multiple check to single
							// singleCheckPos is the user's last checked answer
							// oldCheckPos is the last checked answer of previous question view (if any)
							// remove checks from previous visit only
							for (int i = 0; i < answerCount; i++) {
								final int wantedPosition = i;
								int wantedChild = wantedPosition
										- firstPosition;
								View row = answerListView.getChildAt(wantedChild);
								if (row == null) {
									continue;
								}
								CheckBox cb = (CheckBox) row.findViewById(
										R.id.checkid);

								if (wantedPosition == oldCheckPos) {
									cb.setChecked(false);
								}

								// If no current check then set as current
								if (cb.isChecked() && singleCheckPos < 0) {
									singleCheckPos = wantedPosition;
								}

								// if there is already a user-set check then
								// overwrite it
								if (cb.isChecked()
										&& singleCheckPos != wantedPosition) {
									singleCheckPos = wantedPosition;
								}

								// Clears the list's own check state for every visible row so that
								// only singleCheckPos is checked afterwards.
								answerListView.setItemChecked(wantedPosition,
										false);
							}

							answerListView.setItemChecked(singleCheckPos, true);

						}
					});
				}
			}
		}, 100);
	}

	/**
	 * Copies the saved checks of the current question back into the list after showQuestion has
	 * replaced the adapter.
	 */
	private void setCheckedAnswers() {
		for (int i = 0; i < answerCount; i++) {
			try {
				if (answered[listQuestion][i]) {
					answerListView.setItemChecked(i, true);
				} else {
					answerListView.setItemChecked(i, false);
				}
			} catch (NullPointerException e) {
				setCheckedAnswers(); // try again
			}
		}
	}

	/**
	 * Get question text
	 * 
	 * @return Cursor containing question text
	 */
	private Cursor getQuestionCursor() {
		SQLiteDatabase db = lpi.getReadableDatabase();

		FROM = new String[] { "_id", "question" };
		// qnr is an int, so the clause holds only a number.
		String WHERE = "qnr = " + Integer.toString(qnr);

		Cursor cursor = db.query("questions", // table
				FROM, // columns
				WHERE, // selection (search) criteria
				null, // selection args
				null, // group by
				null, // having
				"_id"); // order.

		// The activity manages this cursor and closes it with its own lifecycle.
		startManagingCursor(cursor);

		return cursor;
	}

	/**
	 * Get answers to question
	 * 
	 * @return Cursor containing answers to question
	 */
	private Cursor getAnswerCursor() {
		SQLiteDatabase db = lpi.getReadableDatabase();

		FROM = new String[] { "_id", "answer", "correct" };
		String WHERE = "qid = " + Integer.toString(qid);

		// Ordering by _id gives the same answer order as Results.getAnswers, so list positions
		// line up with the correct flags there.
		Cursor cursor = db.query("mcanswers", // table
				FROM, // columns
				WHERE, // selection (search) criteria
				null, // selection args
				null, // group by
				null, // having
				"_id"); // order.

		startManagingCursor(cursor);

		return cursor;
	}

	/**
	 * See if question expects only one answer
	 * 
	 * @return true or false
	 */
	private boolean isSingleChoice() {
		SQLiteDatabase db = lpi.getReadableDatabase();

		FROM = new String[] { "_id", "answer", "correct" };
		String WHERE = "qid = " + Integer.toString(qid) + " AND correct = "
				+ "1";

		Cursor cursor = db.query("mcanswers", // table
				FROM, // columns
				WHERE, // selection (search) criteria
				null, // selection args
				null, // group by
				null, // having
				"_id"); // order.

		startManagingCursor(cursor);

		// Single choice only when exactly one answer has correct = 1. Zero or several correct
		// answers give multiple choice.
		return cursor.getCount() == 1;
	}

	/**
	 * Set questionCount member to the number of questions in LPI database
	 */
	private void setQuestionCount() {
		SQLiteDatabase db = lpi.getReadableDatabase();

		questionCount = (int) DatabaseUtils.queryNumEntries(db, "questions");
	}

	/**
	 * Generate list of unique elements up to "max". This is used to shuffle
	 * questions.
	 * 
	 * @param max
	 *            maximum number to shuffle
	 * @param times
	 *            the number of elements in the list
	 * @return list of random question numbers
	 */
	private List<Integer> genRandList(int max, int times) {
		// Picks numbers from 1 to max and redraws any number already taken. times must not exceed
		// max. Example: max 3, times 2 could give [3, 1].
		List<Integer> randList = new ArrayList<Integer>();

		Random randomGenerator = new Random();

		for (int i = 0; i < times; i++) {
			int nr = randomGenerator.nextInt(max) + 1;
			if (randList != null) {
				while (randList.contains(nr)) {
					nr = randomGenerator.nextInt(max) + 1;
				}
			}
			randList.add(nr);
		}

		return randList;
	}

	private boolean[] serializeAnswered(boolean[][] twoDim) {
		// flatten it so it can be put in the intent
		// it has to be single-dimensional
		int firstDim = twoDim.length;
		// All rows must be as long as row 0, which is 9 here. Entry (q, a) lands at q * 9 + a. For
		// example, 3 questions give 27 values, and (2, 4) lands at 22.
		int secondDim = twoDim[0].length;

		int i = 0;
		boolean[] oneDim = new boolean[firstDim * secondDim];

		for (boolean[] row : twoDim)
			for (boolean value : row)
				oneDim[i++] = value;

		return oneDim;
	}

	@Override
	public void onClick(View v) {
		String listItems = "";
		String items = "";

		// Save which answers are checked
		int firstPosition = answerListView.getFirstVisiblePosition();
		for (int i = 0; i < answerCount; i++) {
			final int wantedPosition = i;
			int wantedChild = wantedPosition - firstPosition;
			View row = answerListView.getChildAt(wantedChild);
			// a row out of view has no check box: the list keeps its check
			if (row == null ? answerListView.isItemChecked(i)
					: ((CheckBox) row.findViewById(R.id.checkid)).isChecked()) {
				answered[listQuestion][i] = true;
			} else {
				answered[listQuestion][i] = false;
			}
			items += answerListView.getItemAtPosition(i) + " ";
			if (answerListView.isItemChecked(i)) {
				if (listItems.length() > 0) {
					listItems += "," + answerListView.getItemAtPosition(i);
				} else {
					listItems += answerListView.getItemAtPosition(i);
				}
			}
		}

		switch (v.getId()) {
		case R.id.fwd_button:
			// Answer forward is [go to next question]
			if (listQuestion == testLength - 1) {
				// go to test results screen
				testFinished = true;
				Intent intent = new Intent(this, Results.class);
				intent.putIntegerArrayListExtra(Results.QNR_LIST,
						(ArrayList<Integer>) qnrList);
				// flatten it so it can be put in the intent
				// it has to be single-dimensional
				boolean[] answeredSerial = serializeAnswered(answered);
				// Only the flat copy is used from here on. testFinished makes onResume finish this
				// activity, so answered is not read again.
				answered = null;
				intent.putExtra(Results.ANSWERED, answeredSerial);
				startActivity(intent);
			} else {
				// Increment question in List<> or Array[]
				listQuestion += 1;
				// Show next question
				showQuestion();
				// Must come after showQuestion, which sets a new adapter and choice mode.
				setCheckedAnswers();
			}
			break;
		// The back button is disabled on the first question, so listQuestion does not go below 0.
		case R.id.bck_button:
			// Go to previous question in List<> or Array[]
			listQuestion -= 1;
			// Show previous question
			showQuestion();
			setCheckedAnswers();
			break;
		default:
			break;
		}

	}

	/**
	 * On resume finish this activity if the test is finished or no answers
	 * were loaded
	 */
	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first

		// testFinished is set once Results has been started, so coming back from it closes this
		// screen.
		if (testFinished == true || aCursor == null) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// close the database once if the activity is finishing
		if (this.isFinishing() && lpi != null) {
			// Closing only when finishing keeps the database open across a pause that comes back
			// to this screen.
			lpi.close();
		}

		super.onPause();
	}
}
