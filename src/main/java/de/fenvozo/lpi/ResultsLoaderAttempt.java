/*
 * Scores a finished quiz by comparing each question's stored correct-answer flags with the user's
 * choices, then shows the score and offers review and sharing. onCreate reads the question numbers
 * and the flattened answer flags from the intent, then starts the questions loader for the first
 * question only. Each result in onLoadFinished hands off to the next load: a question row starts
 * the answers loader for its qid, and the answers result scores that question and restarts the
 * questions loader for the next number. The last question triggers updateViews. Because correct
 * and noCorrect are shared across these callbacks, the loads must run one at a time in list order.
 */
package de.fenvozo.lpi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsLoaderAttempt extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final int QUESTIONS_LOADER_ID = 1;
	private static final int ANSWERS_LOADER_ID = 2;

	private boolean questionsLoaderFinished;
	/**
	 * Chooses between initLoader and restartLoader for the answers loader. initLoader would reuse
	 * an existing loader with its old qid, so every load after the first must restart it.
	 */
	private boolean answersLoaderInitialized;
	
	public static final String QNR_LIST = "qnr_list";
	public static final String ANSWERED = "answered";

	Button reviewButton;
	private Button shareButton; 
	TextView tvScore;
	TextView resultsText;
	/**
	 * Maps a question's database _id to its qnr, because the answers result carries only qid and
	 * needs the qnr to find its position in qnrList.
	 */
	SparseIntArray qidQnr;

	boolean[][] answered;		// array to hold answered question booleans
	boolean[] answeredSerial;	// serialised for get/putextra
	ListView answerListView;
	Cursor cursor;
	int listQuestion;
	LpiData lpi;
	SQLiteDatabase db;
	int testLength;
	private int percentage;	
	private List<Integer> qnrList;
	private int noCorrect;
	/**
	 * Starts true for each question and turns false on the first mismatching flag. It is reset
	 * before the next question is loaded.
	 */
	private boolean correct;
	private AlertDialog gPlusAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.results);

		tvScore = (TextView) findViewById(R.id.score);
		resultsText = (TextView) findViewById(R.id.results_text);
		reviewButton = (Button) findViewById(R.id.review_button);
		reviewButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);

		qnrList = getIntent().getIntegerArrayListExtra(QNR_LIST);
		qidQnr = new SparseIntArray();
		answeredSerial = getIntent().getBooleanArrayExtra(ANSWERED);
		testLength = qnrList.size();
		answered = unserializeAnswered(answeredSerial);

		lpi = LpiData.getInstance(this);
		db = lpi.getReadableDatabase();
		String[] FROM = {"_id"};
		noCorrect = 0;

		// Only the pass with i == 0 starts a load; the other passes only log their index.
		for (int i = 0; i < qnrList.size(); i++) { // for each question
			int qnr = qnrList.get(i);
			correct = true;

			Bundle bundle = new Bundle();
			bundle.putInt("qnr", qnr);

			// only the first question is loaded here; its answers loader, and then the next question, are chained from its result
			if (i == 0) {
				// loaders kept over a rotation hold the last question: score from the first again
				getSupportLoaderManager().destroyLoader(ANSWERS_LOADER_ID);
				getSupportLoaderManager().restartLoader(QUESTIONS_LOADER_ID, bundle, this);
				questionsLoaderFinished = false;
			}
			Log.d("main_loop", "i = " + Integer.toString(i));
		}
	}

	private void updateViews() {
	// The division is done in int before rounding, so 7 of 9 gives 700 / 9 = 77 and percentage 77.
	percentage = Math.round((noCorrect * 100) / qnrList.size());
	tvScore.setText(Integer.toString(noCorrect) + "/" + Integer.toString(qnrList.size()) + "  (" + Integer.toString(percentage) + "%)");
	resultsText.setText("You answered " + Integer.toString(noCorrect) + " questions correctly (out of " + Integer.toString(qnrList.size()) + ").");
	}

	private boolean[][] unserializeAnswered(boolean[] oneDim) {
		// Each question owns 9 consecutive slots, so 27 booleans become 3 rows, with row i holding
		// serial indices 9i to 9i+8; a remainder short of 9 is dropped.
		boolean[][] twoDim = new boolean[oneDim.length / 9][9];
		int serialIndex = 0;
		for (int i = 0; i < twoDim.length; i++) {
			for (int j = 0; j < 9; j++) {
				twoDim[i][j] = oneDim[serialIndex];
				serialIndex++;
			}
		}
		return twoDim;
	}

	/**
	 * Reads one question's flags ordered by _id, mapping any nonzero value in correct to true.
	 */
	private boolean[] getAnswers(int qid) {
		List<Boolean> answerList = new ArrayList<Boolean>();
		String[] FROM = {"correct"};
		String WHERE = "qid = " +  Integer.toString(qid);
		Cursor cursor = db.query("mcanswers", FROM, WHERE, null, null, null, "_id");
		startManagingCursor(cursor);
		while (cursor.moveToNext()) {
			answerList.add(cursor.getInt(0) != 0);
		}
		return toPrimitiveArray(answerList);
	}

	private boolean[] toPrimitiveArray(List<Boolean> booleanList){
	    boolean[] primitives = new boolean[booleanList.size()];
	    int index = 0;
	    for (Boolean object : booleanList) {
	        primitives[index++] = object;
	        }
	    return primitives;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.review_button:
			Intent intent = new Intent(this, Review.class);
			// qnrList came from getIntegerArrayListExtra, which returns an ArrayList, so the cast
			// holds; Review receives the same two extras this activity was started with.
			intent.putIntegerArrayListExtra(QNR_LIST, (ArrayList<Integer>) qnrList);
			intent.putExtra(ANSWERED, answeredSerial);
			startActivity(intent);
			break;
		case R.id.share_button:
			// share score to google+ intent
			if (packageExists("com.google.android.apps.plus")) {
				Intent i = ShareCompat.IntentBuilder.from(this)
				.setText(String.format(getString(R.string.score_post), noCorrect, qnrList.size(), percentage))
				.setSubject("LPI Trainer")
				.setType("text/plain")
				.getIntent()
				.setPackage("com.google.android.apps.plus");
				startActivity(i);

			} else {
				showGPlusAlert(R.string.g_plus_not_installed);
			}

			break;
		}

	}

	/**
	 * Scans every installed application for an exact package name match.
	 */
	public boolean packageExists(String targetPackage){
		PackageManager pm=getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(targetPackage)) return true;
		}
		return false;
	}

	private void showGPlusAlert(int message) {
		// ask user to download G+
		final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so only its buttons close it. The install button tries the
		// market: URI first and falls back to the web store page when no activity handles it.
		builder1.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					Intent i1 = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.android.apps.plus"));
					i1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(i1);

				} catch (ActivityNotFoundException e) {
					Intent i2 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus"));
					i2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(i2);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// gPlusAlert is assigned before show(), so it is set by the time this button can
				// be pressed.
				gPlusAlert.dismiss();
			}
		});
		gPlusAlert = builder1.create();
		gPlusAlert.show();
	}

	// loaders

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The qnr or qid from the bundle is concatenated into the SQL text. An unknown loaderId
		// returns null.
		SQLiteCursorLoader loader = null;
		switch (loaderId) {
		case QUESTIONS_LOADER_ID:

			int qnr = args.getInt("qnr");
			loader = new SQLiteCursorLoader(
					this,
					lpi,
					"SELECT _id, qnr FROM questions WHERE qnr = " + qnr,
					null);
			break;

		case ANSWERS_LOADER_ID:
			int qid = args.getInt("qid");
			loader = new SQLiteCursorLoader(
					this,
					lpi,
					"SELECT qid, correct FROM mcanswers WHERE qid = " + qid,
					null);
			break;
		}
		return loader; 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case QUESTIONS_LOADER_ID:
			questionsLoaderFinished = true;
			// Reads columns by position, relying on the SELECT order _id, qnr. If several rows
			// share the qnr, only the first is used.
			cursor.moveToFirst();
			int qid = cursor.getInt(0);
			int qnr = cursor.getInt(1);
			qidQnr.put(qid, qnr);
			
			Bundle bundle = new Bundle();
			bundle.putInt("qid", qid);
			
			if (answersLoaderInitialized) {
				getSupportLoaderManager().restartLoader(ANSWERS_LOADER_ID, bundle, this);
			} else {
				getSupportLoaderManager().initLoader(ANSWERS_LOADER_ID, bundle, this);
				answersLoaderInitialized = true;
			}
			break;

		case ANSWERS_LOADER_ID:
			List<Boolean> answerList = new ArrayList<Boolean>();
			// The qid and the list position are looked up from the first row only. The guard
			// relies on qnr being nonzero, and with no rows i stays 0 and answers stays empty.
			Integer answersQid = 0;
			int mappedQnr = 0;
			int i = 0;
			while (cursor.moveToNext()) {
				if (mappedQnr == 0) {
					answersQid = cursor.getInt(cursor.getColumnIndex("qid"));
					mappedQnr = qidQnr.get(answersQid);
					// indexOf returns the first match, so a qnr that appears twice in qnrList
					// always resolves to its first position.
					i = qnrList.indexOf(mappedQnr);
				}
				answerList.add(cursor.getInt(cursor.getColumnIndex("correct")) != 0);
			}

			// compare the loaded answers with the given ones
			boolean[] answers = toPrimitiveArray(answerList);
			
			int j = 0;
			Log.d("answers", Arrays.toString(answers));
			Log.d("answered", Arrays.toString(answered[i]));

			// One mismatch marks the question wrong. For flags [true,false,true] against an
			// answered row beginning [true,false,false], the third flag differs. Slots past the
			// number of loaded flags are never compared.
			for (boolean answer : answers) {
				if (answer != answered[i][j]) {
					correct = false;
				}
				j++;
			}
			if (correct) { noCorrect++; }
			
			// if last question, update views; else load the next one
			if (i == qnrList.size() - 1) { updateViews(); }
			else {
				correct = true;
				Bundle next = new Bundle();
				next.putInt("qnr", qnrList.get(i + 1));
				getSupportLoaderManager().restartLoader(QUESTIONS_LOADER_ID, next, this);
			}

			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}  
}
