/*
 * Scores a finished quiz synchronously in onCreate, then shows the score, review and share
 * options. For each question number from the intent it looks up the question's _id and reads its
 * correct flags from mcanswers. It compares those flags with that question's row of the
 * unflattened answered array and counts the questions where all flags match. Only after this loop
 * does it set the layout and fill the views. The review, share and install-dialog handling matches
 * ResultsLoaderAttempt, and onDestroy closes the data helper.
 */
package de.fenvozo.lpi;

import android.app.Activity;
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
import android.support.v4.app.ShareCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResultsOld extends Activity implements View.OnClickListener {
	
	public static final String QNR_LIST = "qnr_list";
	public static final String ANSWERED = "answered";

	Button reviewButton;
	private Button shareButton; 
	TextView tvScore;
	TextView resultsText;
	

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
	private AlertDialog gPlusAlert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		qnrList = getIntent().getIntegerArrayListExtra(QNR_LIST);
		answeredSerial = getIntent().getBooleanArrayExtra(ANSWERED);
		testLength = qnrList.size();
		// Each question owns 9 consecutive slots in the serial array, so row i of answered holds
		// indices 9i to 9i+8.
		answered = unserializeAnswered(answeredSerial);

		lpi = LpiData.getInstance(this);
		db = lpi.getReadableDatabase();
		String[] FROM = {"_id"};
		noCorrect = 0;

		for (int i = 0; i < qnrList.size(); i++) { // for each question
			int qnr = qnrList.get(i);
			boolean correct = true;
			
			String WHERE = "qnr = " + Integer.toString(qnr);
			cursor = db.query("questions", FROM, WHERE, null, null, null, "_id");
			// look up the qid:
			startManagingCursor(cursor);
			// moveToNext from the start position lands on the first row, so the first _id for that
			// qnr is the one scored.
			cursor.moveToNext();
			int qid = cursor.getInt(0);

			boolean[] answers = getAnswers(qid);

			int j = 0;
			// Any flag differing from answered[i][j] marks the whole question wrong. For example,
			// correct flags [true,false] against a row beginning [true,true] fail on the second
			// flag.
			for (boolean answer : answers) {
				if (answer != answered[i][j]) {
					correct = false;
				}
				j++;
			}
			if (correct) {
				noCorrect ++;
			}
			
			// Closing and unmanaging each cursor in turn keeps managed cursors from piling up over
			// the loop. The field still refers to the last closed cursor, which onResume relies
			// on.
			cursor.close();
			stopManagingCursor(cursor);
		}
		
		// The layout is set only after scoring, and findViewById works only once it is set.
		setContentView(R.layout.results);

		tvScore = (TextView) findViewById(R.id.score);
		// Integer division happens before rounding, so 7 of 9 gives 700 / 9 = 77.
		percentage = Math.round((noCorrect * 100) / qnrList.size());
		tvScore.setText(Integer.toString(noCorrect) + "/" + Integer.toString(qnrList.size()) + "  (" + Integer.toString(percentage) + "%)");
		resultsText = (TextView) findViewById(R.id.results_text);
		resultsText.setText("You answered " + Integer.toString(noCorrect) + " questions correctly (out of " + Integer.toString(qnrList.size()) + ").");
    reviewButton = (Button) findViewById(R.id.review_button);
		reviewButton.setOnClickListener(this);
    shareButton = (Button) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
	}

	private boolean[][] unserializeAnswered(boolean[] oneDim) {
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
	 * Flags come ordered by _id, the order the comparison assumes for the columns of answered.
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
			// getIntegerArrayListExtra returned an ArrayList, so the cast holds.
			intent.putIntegerArrayListExtra(QNR_LIST, (ArrayList<Integer>) qnrList);
			intent.putExtra(ANSWERED, answeredSerial);
			startActivity(intent);
			break;
    case R.id.share_button:
      // share score to google+ intent
			if (packageExists("com.google.android.apps.plus")) {
        Intent i = ShareCompat.IntentBuilder.from(this)
                                          .setText(String.format(this.getString(R.string.score_post), noCorrect, qnrList.size(), percentage))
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
	 * Linear scan of all installed applications for an exact package name.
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
		// The dialog is not cancelable, so only its buttons close it. The install button falls
		// back from the market: URI to the web store page when no activity handles the first.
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
						gPlusAlert.dismiss();
					}
				});
		gPlusAlert = builder1.create();
		gPlusAlert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// cursor is set by the loop for each question, so it stays null only when that loop never
		// ran.
		if(cursor == null) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before onCreate reached the assignment of lpi.
		if(lpi != null) lpi.close();
	}  
}
