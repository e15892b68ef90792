/*
 * Runs a multiple-choice quiz over questions held in SQLite, reading them through three loaders
 * that fire one after another. The question loader's result supplies qid, which starts the answers
 * loader, and that result starts the single-choice loader. The last step sets the list's choice
 * mode and restores saved checks. Each button press first saves the current checks into answered,
 * then moves listQuestion and restarts the chain. The last forward press passes qnrList and a
 * flattened answered array to Results.
 */
package de.fenvozo.lpi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuestionLoaderAttempt extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * FROM names the cursor columns bound, in order, to the view ids in TO. isSingleChoice later
	 * reassigns FROM for its own query.
	 */
	private String[] FROM;
	private int[] TO;
	SimpleCursorAdapter adapter;
	
	private LpiData lpi;
	Cursor qCursor, aCursor;
	
	/**
	 * listQuestion indexes both qnrList and the first dimension of answered. qnr is the question
	 * number used in the question query. qid is the _id read back from that row, and it keys both
	 * answer queries.
	 */
	int listQuestion;
	private int qnr;
	private int qid;

	boolean singleChoice;
	private String question;

	int testLength;
	int questionCount;
	private List<Integer> qnrList;

	TextView questionNumber;
	TextView questionText;
	ListView answerListView;
	int answerCount;
	/**
	 * answered[q][a] is true when answer position a of the q-th test question was checked. It is
	 * saved on every navigation press.
	 */
	boolean[][] answered;
	private boolean testFinished;
	
	Button fwdButton;
	Button bckButton;

	Handler handler = new Handler();
	
	@Override
	@SuppressLint("NewApi")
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

		FROM = new String[] {ANSWER} ;
		TO = new int[] {R.id.checkid} ;
		// Below API 16 the four-column-mapping constructor is used; from 16 on, the variant taking
		// a flags argument of 0. Both start with no cursor until the answers loader delivers one.
		if(Build.VERSION.SDK_INT < 16)
			adapter = new SimpleCursorAdapter(this, R.layout.answer, null, FROM, TO);
		else
			adapter = new SimpleCursorAdapter(this, R.layout.answer_jelly_bean, null, FROM, TO, 0);

		// Set up the answer list
		answerListView = (ListView) findViewById(android.R.id.list);
		answerListView.setAdapter(adapter);
		answerListView.setItemsCanFocus(false);
		answerListView.setClickable(true);
		answerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		answerListView.setEmptyView(findViewById(android.R.id.empty));

		setQuestionCount();
		if (questionCount == 0) {
			Toast.makeText(this, getString(R.string.err_no_questions), Toast.LENGTH_LONG).show();
			setResult(RESULT_FIRST_USER);
			finish();
		} else {
			if (testLength > questionCount)	// a test asks each question once at most
				testLength = questionCount;
			qnrList = genRandList(questionCount, testLength);
			answered = new boolean[testLength][MAX_ANSWERS];
			listQuestion = 0;
			testFinished = false;
			
			// Prepare the loader for the questions
			qnr = qnrList.get(listQuestion);
			// qnr must be set before initLoader, because onCreateLoader reads the field when it
			// builds the query.
			getSupportLoaderManager().initLoader(QUESTION_LOADER_ID, null, this);
			
			showQuestion();
		}
	}

	
	/**
	 * Only button states change here. Question text and answers arrive later through
	 * onLoadFinished.
	 */
	private void showQuestion() {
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
	}

	
	private void setCheckListeners() {
		// The 100 ms delay gives the list time to lay out rows for the new cursor. getChildAt
		// returns only rows currently on screen, so rows missing then get no listener.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int firstPosition = answerListView.getFirstVisiblePosition();

				for(int i = 0; i < answerCount; i++) {
					final int wantedPosition = i;
					// Child index is the position minus the first visible position. For example,
					// with position 2 at the top, position 3 is child 1.
					final int wantedChild = wantedPosition - firstPosition;
					View row = answerListView.getChildAt(wantedChild);
					if (row == null)
						continue;	// no row out of view to listen on
					CheckBox cbox = (CheckBox)row.findViewById(R.id.checkid);
					cbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int firstPosition = answerListView.getFirstVisiblePosition();
							// With no check recorded yet this visit, the old check falls back to
							// the last answer stored as true in answered.
							oldCheckPos = singleCheckPos;
							if (oldCheckPos < 0)
								for (int j = 0; j < answerCount; j++)
									if (answered[listQuestion][j] == true)
										oldCheckPos = j;
							for (int k = 0; k < answerCount; k++) {
								final int wantedPosition = k;
								final int wantedChild = wantedPosition - firstPosition;
								View row = answerListView.getChildAt(wantedChild);
								if (row == null)
									continue;
								CheckBox cbox = (CheckBox)row.findViewById(R.id.checkid);
								if (wantedPosition == oldCheckPos)
									cbox.setChecked(false);
								if (cbox.isChecked() == true && singleCheckPos < 0)
									singleCheckPos = wantedPosition;
								if (cbox.isChecked() == true && (singleCheckPos != wantedPosition) )
									singleCheckPos = wantedPosition;
								// Every visible item is cleared in the list's state, and then only
								// singleCheckPos is set. This leaves one checked item.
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
	/**
	 * A value of -1 means no check has been recorded yet for the question now shown.
	 */
	int singleCheckPos, oldCheckPos;
	
	
	/**
	 * Copies the stored checks of the current question into the list's check state. On a
	 * NullPointerException the whole pass starts again.
	 */
	private void setCheckedAnswers() {
		for(int i = 0; i < answerCount; i++)
			try {
				if (answered[listQuestion][i] == true)
					answerListView.setItemChecked(i, true);
				else
					answerListView.setItemChecked(i, false);
			} catch (NullPointerException e) {
				setCheckedAnswers();
			}
	}
	

	/**
	 * True only when exactly one answer of question qid is marked correct.
	 */
	private boolean isSingleChoice() {
		SQLiteDatabase db = lpi.getReadableDatabase();
		FROM = new String[] {"_id", ANSWER, CORRECT} ;
		String where = "qid = " + Integer.toString(qid) + " AND "
			+ CORRECT + " = 1";
		Cursor cursor = db.query(ANSWERS, FROM, where, null, null, null, "_id");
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
	 * Draws distinct numbers from 1 to total, redrawing any repeat. length must not exceed total,
	 * or the redraw loop never ends; onCreate clamps testLength for this. With total 3 and length
	 * 3, the result is some ordering of 1, 2 and 3.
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
	 * Flattens row by row, so entry q*secondDim + a holds answered[q][a]. With 9 slots per row,
	 * answer 3 of the second question lands at index 1*9+3 = 12.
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
		String listItems = "";
		int firstPosition = answerListView.getFirstVisiblePosition();

		// mark all checked answers
		for(int i = 0; i < answerCount; i++) {
			final int wantedPosition = i;
			final int wantedChild = wantedPosition - firstPosition;
			// Visible rows are read from their check box, and off-screen rows from the list's own
			// check state.
			View row = answerListView.getChildAt(wantedChild);
			// a row out of view has no check box: the list keeps its check
			if (row == null ? answerListView.isItemChecked(i) : ((CheckBox)row.findViewById(R.id.checkid)).isChecked())
				answered[listQuestion][i] = true;
			else
				answered[listQuestion][i] = false;
			if (answerListView.isItemChecked(i))
				if (listItems.length() > 0) {
					listItems += "," + answerListView.getItemAtPosition(i);
				} else {
					listItems += answerListView.getItemAtPosition(i);
				}
		}

		switch(v.getId()) {
		case R.id.fwd_button:
			// navigate forward in list of test questions
			if (listQuestion == (testLength-1)) {
				// testFinished makes onResume close this activity when the user comes back from
				// Results.
				testFinished = true;
				Intent i = new Intent(this, Results.class);
				i.putIntegerArrayListExtra("qnr_list", (ArrayList<Integer>) qnrList);
				boolean[] ans = serializeAnswered(answered);
				answered = null;
				i.putExtra("answered", ans);
				startActivity(i);
			} else {
				listQuestion++;
				// restartLoader is needed here because initLoader on an existing id would keep the
				// old loader and its old query.
				qnr = qnrList.get(listQuestion);
				getSupportLoaderManager().restartLoader(QUESTION_LOADER_ID, null, this);
				showQuestion();
			}
			break;
		case R.id.bck_button:
			// The back button is disabled on the first question, so listQuestion does not go below
			// 0 from here.
			listQuestion--;
			qnr = qnrList.get(listQuestion);
			getSupportLoaderManager().restartLoader(QUESTION_LOADER_ID, null, this);
			showQuestion();
			break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if (testFinished)
			finish();
	}


    // Creates the cursor loader for the given loader id.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Queries are built from the current qnr and qid, so those fields must be set before a
    	// loader is started or restarted. An unknown id yields null.
    	SQLiteCursorLoader loader = null;
        switch (id) {
        case QUESTION_LOADER_ID:
        	loader = new SQLiteCursorLoader(this, lpi, 
        			"SELECT _id, question FROM  " + QUESTIONS + " WHERE qnr = "
        			+ Integer.toString(qnr), null);
        	break;
        case ANSWERS_LOADER_ID:
        	loader = new SQLiteCursorLoader(this, lpi, 
        			"SELECT _id, answer, correct FROM " + ANSWERS + " WHERE qid = "
        			+ Integer.toString(qid), null);
        	break;
        case IS_SINGLE_CHOICE_LOADER_ID:
        	loader = new SQLiteCursorLoader(this, lpi,
        			"SELECT _id" + " FROM " + ANSWERS + " WHERE qid = "
        			+ Integer.toString(qid)
        			+ " AND " + CORRECT + " = 1", null);
        	break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	switch (loader.getId()) {
    	case QUESTION_LOADER_ID:
    		cursor.moveToNext();
    		qid = cursor.getInt(0);
    		question = cursor.getString(1);
    		questionNumber.setText("Question " + Integer.toString(listQuestion + 1) + ".\n");
    		questionText.setText(question);
    		// The first question load initializes the answers loader, and later loads restart it
    		// so it queries with the new qid.
    		if (answersLoaderInitialized)
    			getSupportLoaderManager().restartLoader(ANSWERS_LOADER_ID, null, this);
    		else {
    			getSupportLoaderManager().initLoader(ANSWERS_LOADER_ID, null, this);
    			answersLoaderInitialized = true;
    		}
    		break;
    	case ANSWERS_LOADER_ID:
    		// changeCursor closes the adapter's previous cursor, so only the latest answers cursor
    		// stays open.
    		adapter.changeCursor(cursor);
    		answerCount = adapter.getCount();
    		if (singleChoiceLoaderInitialized)
    			getSupportLoaderManager().restartLoader(IS_SINGLE_CHOICE_LOADER_ID, null, this);
    		else {
    			getSupportLoaderManager().initLoader(IS_SINGLE_CHOICE_LOADER_ID, null, this);
    			singleChoiceLoaderInitialized = true;
    		}
    		break;
    	case IS_SINGLE_CHOICE_LOADER_ID:
    		// Exactly one matching row means exactly one correct answer, so the question is shown
    		// as single choice.
    		if (cursor.getCount() == 1) {
    			singleChoice = true;
    			answerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    			setCheckListeners();
    			singleCheckPos = -1;		// must deselect any old checks if this question is
    			oldCheckPos = -1;		// displayed for the second or more time
    			// A question with just two answers, such as true or false, gets no suffix.
    			if (answerCount > 2) {		// if there are more than two answers to the question,
    				question = question + " (choose 1)";		// mark it as such
    				questionText.setText(question);
    			}
    			setCheckedAnswers();	// once this question's answers are loaded
    			break;
    		}
    		// otherwise set multiple choice mode
    		singleChoice = false;
    		answerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    		answerListView.setAdapter(adapter);	// new rows, free of the single choice listeners
    		setCheckedAnswers();
    		break;
    	}
	}

    // This is called when the last Cursor provided to onLoadFinished()
    // above is about to be closed.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
	protected void onPause() {
    	// The database helper is closed only when the activity is finishing, not on every pause.
    	if (isFinishing() && lpi != null)
    		lpi.close();

    	super.onPause();
	}


	/**
	 * These distinct ids let onCreateLoader and onLoadFinished tell the three queries apart.
	 */
	private static final int QUESTION_LOADER_ID = 0x01;
	private static final int ANSWERS_LOADER_ID = 0x02;
	private static final int IS_SINGLE_CHOICE_LOADER_ID = 0x03;
	private boolean answersLoaderInitialized;
	private boolean singleChoiceLoaderInitialized;

	private final static String QUESTIONS = "questions";
	private final static String ANSWERS = "mcanswers";
	private final static String ANSWER = "answer";
	private final static String CORRECT = "correct";
	/**
	 * Each row of answered has this many slots, so answer positions 0 to 8 can be stored.
	 */
	private final static int MAX_ANSWERS = 9;
}
