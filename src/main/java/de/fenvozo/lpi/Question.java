package de.fenvozo.lpi;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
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
 * Shows a random selection of questions one at a time, keeps which answers were checked for each,
 * and hands both to Results when the last question is finished.
 */
public class Question extends ListActivity implements View.OnClickListener {

	private String[] from;
	private int[] to;
	SimpleCursorAdapter adapter;
	
	private LpiData lpi;
	Cursor qCursor, aCursor;

	int listQuestion;	// question number in list of questions
	private int qnr;			// number of the question in SQLite
	private int qid;			// id (unique key) of question in SQLite

	boolean singleChoice;
	private String question;	// question text

	int testLength;		// number of questions belonging to one test
	int questionCount;	// number of questions read from SQLite 
	private List<Integer> qnrList;	// contains a list of questions' numbers 
									// for this test picked at random

	TextView questionNumber;
	TextView questionText;
	ListView answerListView;
	int answerCount;
	/**
	 * Indexed by position in the test (listQuestion), then by answer position; each row has
	 * MAX_ANSWERS columns.
	 */
	boolean[][] answered;
	private boolean testFinished;
	
	Button fwdButton;
	Button bckButton;

	Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question);

		fwdButton 	= (Button)findViewById(R.id.fwd_button);
		bckButton 	= (Button)findViewById(R.id.bck_button);
		
		fwdButton.setOnClickListener(this);
		bckButton.setOnClickListener(this);

		questionNumber = (TextView)findViewById(R.id.question_number);
		questionText = (TextView)findViewById(R.id.question_text);
		
		testLength = PickerPreferences.getNumberOfQuestions(getBaseContext());
		lpi = LpiData.getInstance(this);

		setQuestionCount();
		// RESULT_FIRST_USER tells the caller that the question table is empty.
		if (questionCount == 0) {
			Toast.makeText(this, getString(R.string.err_no_questions), Toast.LENGTH_LONG).show();
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			// a test asks each question once at most
			if (testLength > questionCount)
				testLength = questionCount;

			// get list of randomly selected questions for this test
			qnrList = genRandList(questionCount, testLength);

			// prepare array for boolean values that will indicate checking of answers
			answered = new boolean[testLength][MAX_ANSWERS];

			listQuestion = 0;
			testFinished = false;

			showQuestion();
		}
	}

	
	private void showQuestion() {
		// qnrList holds numbers 1..questionCount, and each is looked up as a qnr value.
		qnr = qnrList.get(listQuestion);

		// first question in list of questions?
		if(listQuestion == 0)
			bckButton.setEnabled(false);
		else
			bckButton.setEnabled(true);

		// last question in list of questions?
		if(listQuestion == (testLength-1))
			fwdButton.setText("Finish");
		else
			fwdButton.setText(" >> ");

		qCursor = getQuestionCursor();
		// Moves onto the first row; only that row is read.
		qCursor.moveToNext();
		qid = qCursor.getInt(0);
		question = qCursor.getString(1);
		qCursor.close();
		questionNumber.setText("Question " + Integer.toString(listQuestion + 1) + ".\n");

		// The previous question's answer cursor is closed before the new one replaces it in a new
		// adapter.
		if(aCursor != null)
			aCursor.close();
		aCursor = getAnswerCursor();

		from = new String[] {ANSWER} ;
		to = new int[] {R.id.checkid} ;

		int answerLayout;
		if(Build.VERSION.SDK_INT < 16)
			answerLayout = R.layout.answer;
		else
			answerLayout = R.layout.answer_jelly_bean;

		adapter = new SimpleCursorAdapter(this, answerLayout, aCursor, from, to);
		setListAdapter(adapter);
		answerListView = getListView();
		answerListView.setItemsCanFocus(false);
		answerListView.setClickable(true);
		answerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// answerCount bounds every loop over answer positions and over the columns of answered.
		answerCount = adapter.getCount();

		singleChoice = isSingleChoice();
		if(singleChoice) {
			answerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			setCheckListeners();
			// must deselect any old checks if this question is
			// displayed for the second or more time
			singleCheckPos = -1;
			oldCheckPos = -1;
			// The "(choose 1)" hint is added only when there are more than two answers.
			if (answerCount > 2)
				question = question + " (choose 1)";
		}
		questionText.setText(question);
	}


	int singleCheckPos, oldCheckPos;
	private void setCheckListeners() {
		// The 100 ms delay lets the list lay out its rows first. Only rows that exist as child
		// views get a listener.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int firstPosition = answerListView.getFirstVisiblePosition();

				for(int i = 0; i < answerCount; i++) {
					// attach a listener that keeps only the clicked check
					final int wantedPosition = i;
					final int wantedChild = wantedPosition - firstPosition;
					View row = answerListView.getChildAt(wantedChild);
					if (row == null)
						continue;	// no row out of view to listen on
					CheckBox cbox = (CheckBox)row.findViewById(R.id.checkid);
					cbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int firstPosition = answerListView.getFirstVisiblePosition();
							// If nothing has been clicked since the question was shown, the
							// previous check is taken from the stored answers. The last true entry
							// wins.
							oldCheckPos = singleCheckPos;

							// get old checked position from the stored answers if not yet known
							if (oldCheckPos < 0)
								for (int j = 0; j < answerCount; j++)
									if (answered[listQuestion][j] == true)
										oldCheckPos = j;

							// Clears the old check, records the newly checked position, clears
							// every list check, and then sets only singleCheckPos.
							for (int k = 0; k < answerCount; k++) {
								// first clear old check
								final int wantedPosition = k;
								final int wantedChild = wantedPosition - firstPosition;
								View row = answerListView.getChildAt(wantedChild);
								if (row == null)
									continue;
								CheckBox cbox = (CheckBox)row.findViewById(R.id.checkid);

								if (wantedPosition == oldCheckPos)
									cbox.setChecked(false);

								// now set or reset check
								if (cbox.isChecked() == true && singleCheckPos < 0)
									singleCheckPos = wantedPosition;

								if (cbox.isChecked() == true && (singleCheckPos != wantedPosition) )
									singleCheckPos = wantedPosition;

								answerListView.setItemChecked(wantedPosition, false);
							}
							answerListView.setItemChecked(singleCheckPos, true);
						}
					});
				}
			}
		}

		, 100);
	}

	
	private void setCheckedAnswers() {
		// painting or unpainting checkboxes when visiting questions backwards
		for(int i = 0; i < answerCount; i++)
			try {
				if (answered[listQuestion][i] == true)
					answerListView.setItemChecked(i, true);
				else
					answerListView.setItemChecked(i, false);
			} catch (NullPointerException e) {
				// retry if the list has not been initialized in time
				setCheckedAnswers();
			}
	}
	
	
	private Cursor getQuestionCursor() {
		SQLiteDatabase db = lpi.getReadableDatabase();
		from = new String[] {"_id", "question"} ;
		String where = "qnr = " + Integer.toString(qnr);
		Cursor cursor = db.query(QUESTIONS, from, where, null, null, null, "_id");
		return cursor;
	}


	private Cursor getAnswerCursor() {
		SQLiteDatabase db = lpi.getReadableDatabase();
		from = new String[] {"_id", ANSWER, CORRECT} ;
		String where = "qid = " + Integer.toString(qid);
		Cursor cursor = db.query(ANSWERS, from, where, null, null, null, "_id");
		return cursor;
	}


	private boolean isSingleChoice() {
		SQLiteDatabase db = lpi.getReadableDatabase();
		from = new String[] {"_id", ANSWER, CORRECT} ;
		String where = "qid = " + Integer.toString(qid) + " AND "
			+ CORRECT + " = 1";
		Cursor cursor = db.query(ANSWERS, from, where, null, null, null, "_id");
		// if there is only one answer that is true, this question
		// is marked as "choose one of these"
		if (cursor.getCount() == 1) {
			cursor.close();
			return true;
		}

		cursor.close();
		return false;
	}

	
	private void setQuestionCount() {
		questionCount = (int) DatabaseUtils.queryNumEntries(lpi.getReadableDatabase(),
			QUESTIONS);
	}


	/**
	 * Returns length distinct numbers from 1..total in random order, e.g. total 5, length 3 gives
	 * [4, 1, 5]. It requires length <= total, or the retry loop never ends. onCreate clamps
	 * testLength for this.
	 */
	private List<Integer> genRandList(int total, int length) {
		List<Integer> randList = new ArrayList<Integer>();
		Random randomGenerator = new Random();
		for (int n = 0; n < length; n++) {
			int i = randomGenerator.nextInt(total) + 1;
			if (randList != null) {
				while (randList.contains(i))
					i = randomGenerator.nextInt(total) + 1;
			}
			randList.add(i);
		}
		return randList;
	}

	
	/**
	 * Flattens row by row. For example, 3 questions by 9 columns give 27 values, and answer j of
	 * question q lands at q*9 + j. At least one row is required.
	 */
	private boolean[] serializeAnswered(boolean[][] twoDim) {
		int firstDim = twoDim.length;
		int secondDim = twoDim[0].length;

		boolean[] oneDim = new boolean[firstDim * secondDim];

		int i = 0;
		for (boolean[] row : twoDim)
			for (boolean value : row)
				oneDim[i++] = value;

		return oneDim;
	}

	
	@Override
	public void onClick(View v) {
		String items =  "";
		String listItems = "";
		// A list position p is child p - firstPosition among the visible rows.
		int firstPosition = answerListView.getFirstVisiblePosition();

		// mark all checked answers
		for(int i = 0; i < answerCount; i++) {
			final int wantedPosition = i;
			final int wantedChild = wantedPosition - firstPosition;
			View row = answerListView.getChildAt(wantedChild);

			// a row out of view has no check box: the list keeps its check
			if (row == null ? answerListView.isItemChecked(i) : ((CheckBox)row.findViewById(R.id.checkid)).isChecked())
				answered[listQuestion][i] = true;
			else
				answered[listQuestion][i] = false;

			// for debugging:
			items += answerListView.getItemAtPosition(i) + " ";
			if (answerListView.isItemChecked(i))
				if (listItems.length() > 0) {
					listItems += "," + answerListView.getItemAtPosition(i);
				} else {
					listItems += answerListView.getItemAtPosition(i);
				}
		}

		// The checks were saved above, before the position changes, so they stay with the question
		// they belong to.
		switch(v.getId()) {
		case R.id.fwd_button:
			// navigate forward in list of test questions; if this is the
			// last question, and the finish button has been pressed, 
			// move on to results activity
			if (listQuestion == (testLength-1)) {
				testFinished = true;
				Intent i = new Intent(this, Results.class);
				// The cast holds because genRandList builds an ArrayList.
				i.putIntegerArrayListExtra("qnr_list", (ArrayList<Integer>) qnrList);
				boolean[] ans = serializeAnswered(answered);
				answered = null;
				i.putExtra("answered", ans);
				startActivity(i);
			} else {
				listQuestion++;
				showQuestion();
				// showQuestion installs a new adapter, so the stored checks are repainted
				// afterwards.
				setCheckedAnswers();
			}
			break;
		case R.id.bck_button:
			listQuestion--;
			showQuestion();
			setCheckedAnswers();
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Finishes when returning from Results. A null aCursor means onCreate ended without
		// showing a question.
		if (testFinished || aCursor == null)
			finish();
	}

	private final static String QUESTIONS = "questions";
	private final static String ANSWERS = "mcanswers";
	private final static String ANSWER = "answer";
	private final static String CORRECT = "correct";
	private final static int MAX_ANSWERS = 9;
}
