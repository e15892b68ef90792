/*
 * Scores a finished multiple-choice test and shows the result. onCreate reads the list of question
 * numbers and the flattened answer marks from the starting intent, and rebuilds the marks into
 * rows of nine. For each question it finds the question's _id in the questions table and compares
 * the user's marks with the correct flags from mcanswers. A question counts only when every flag
 * matches. The review button passes both extras on to Review; the share button posts the score
 * through Google Plus if it is installed, or offers its store page. The lifecycle methods resume,
 * pause and destroy the ad banner when Play Services reported success.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class Results extends Activity implements View.OnClickListener {
	private List<Integer> qnrList;
	ListView answerListView;
	Cursor cursor;
	LpiData lpi;
	SQLiteDatabase db;
	TextView tvScore;
	TextView resultsText;
	boolean[][] answered;
	int listQuestion;
	Button reviewButton;
	int testLength;
	boolean[] answeredSerial;
	private int percentage;
	private int noCorrect;
	
	/**
	 * Intent extra keys: QuestionOld uses them to send the test data here, and onClick reuses them
	 * to forward the same data to Review.
	 */
	public static final String QNR_LIST = "qnr_list";
	public static final String ANSWERED = "answered";
	private AlertDialog gPlusAlert;
	private Button shareButton;
	
  // Ad banner objects
  private AdView mAdView;
  
  // google play services
  private int statusPlayServices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style window
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Receive qnrList and answered through the intent
		qnrList = getIntent().getIntegerArrayListExtra(QNR_LIST);
		// The flat array holds one row of nine marks per asked question, laid out row by row as
		// QuestionOld's serializeAnswered writes it; unserializeAnswered depends on that layout.
		answeredSerial = getIntent().getBooleanArrayExtra(ANSWERED);
		testLength = qnrList.size();
		
		answered = unserializeAnswered(answeredSerial);
		
		// Initialize and open database
		lpi = LpiData.getInstance(this);
		db = lpi.getReadableDatabase();

		// Columns
		String[] FROM = { "_id" };

		// Get score
		noCorrect = 0;
		
		// Iterate through qnrList to get question data
		for (int i = 0; i < qnrList.size(); i++) {
			int qnr = qnrList.get(i);
			boolean correct = true;
			
			// Criteria
			String WHERE = "qnr = " + Integer.toString(qnr);

			// Each question number maps to a row in questions; only its _id is read, because that
			// is the qid key for the answers in mcanswers. moveToNext assumes the row exists.
			cursor = db.query("questions", // table
					FROM, // columns
					WHERE, // selection (search) criteria
					null, // selection args
					null, // group by
					null, // having
					"_id"); // order.
			
			cursor.moveToNext();
			int qid = cursor.getInt(0);
			
			boolean[] answers = getAnswers(qid);
			
			// Both sides list answers in _id order, as QuestionOld displayed them, so flag t lines
			// up with mark t. Only the first answers.length marks of the nine are compared.
			// Example: flags {true,false,true} against marks {true,false,false} mismatch at t=2,
			// so the question is not counted.
			int t = 0;
			for (boolean answer : answers) {
				if (answer != answered[i][t]) {
					correct = false;
				}
				t++;
			}
			
			if (correct) {
				noCorrect++;
			}
			
			// The field keeps the closed cursor after the loop, so it is non-null whenever at
			// least one question was scored; onResume checks this.
			cursor.close();
		}
		setContentView(R.layout.results);

		tvScore = (TextView) findViewById(R.id.score);
		
		// Round to an integer
		percentage = Math.round(noCorrect * 100f / qnrList.size());

		// The percentage is computed in float before rounding: 7 correct of 9 gives 77.78, rounded
		// to 78, shown as "7/9  (78%)".
		tvScore.setText(Integer.toString(noCorrect) + "/" + 
				Integer.toString(qnrList.size()) + "  ("
				+ Integer.toString(percentage) + "%)");
		
		resultsText = (TextView) findViewById(R.id.results_text);
		
		resultsText.setText("You answered "
				+ Integer.toString(noCorrect)
				+ " questions correctly (out of " + Integer.toString(qnrList.size()) + ")."); 

		reviewButton = (Button)findViewById(R.id.review_button);
		reviewButton.setOnClickListener(this);
		
		shareButton = (Button)findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		
		// Banner ad object
		mAdView = (AdView) findViewById(R.id.adView);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("BF5989BDAD8F0C9143830D090A5FC24B")
			.addTestDevice("254DEFDCF20F6D6F09DFB91676ABB313")
			.addTestDevice("28AE96FB9880B719C62737847C8F4E1B")
			.addTestDevice("DFE67003CF4878582098EAC97463D6B1")
			.addTestDevice("414DD9DF79F8AA70B15BB8A0ECF18FEE")
			.addTestDevice("2034131DD5FDEC5E43942E8C3621297A")
			.addTestDevice("E9B356C0ED15D16DBC4441A9A2C4D3BF")
			.addTestDevice("2CDF24DB205234F4473C47E893698C7A")
			.build();
		// The request marks the emulator and the listed device IDs as test devices, so those
		// devices receive test ads.
		mAdView.loadAd(adRequest);

	}
	
	/**
	 * The row count comes from integer division of the length: 27 values give 3 rows, and any
	 * values beyond a multiple of nine are not copied.
	 */
	private boolean[][] unserializeAnswered(boolean[] oneDim) {
		// Restore the flattened answers into rows of 9
		boolean[][] twoDim = new boolean[oneDim.length / 9][9];
		int serialIndex = 0;
		
		for(int i = 0; i < twoDim.length; i++)
			for(int j = 0; j < 9; j++)
				twoDim[i][j] = oneDim[serialIndex++];
		
		return twoDim;
	}

	/**
	 * Returns one flag per answer of the question, in _id order, where a nonzero correct column
	 * means the answer is right.
	 */
	private boolean[] getAnswers(int qid) {
		List<Boolean> answerList = new ArrayList<Boolean>();

		// Columns
		String[] FROM = { "correct" };

		// Criteria
		String WHERE = "qid = " + Integer.toString(qid);

		Cursor cursor = db.query("mcanswers", // table
				FROM, // columns
				WHERE, // selection (search) criteria
				null, // selection args
				null, // group by
				null, // having
				"_id"); // order.

		while (cursor.moveToNext()) {
			answerList.add(cursor.getInt(0) != 0);
		}
		cursor.close();

		return toPrimitiveArray(answerList);
	}
	
    /**
     * Unboxes each Boolean in list order, so positions stay aligned with the answer order.
     */
    private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {

            case R.id.review_button:
                intent = new Intent(this, Review.class);
                // The original flat array is forwarded, not the rebuilt rows, so Review receives
                // the same format this activity did.
                intent.putIntegerArrayListExtra(QNR_LIST,
                        (ArrayList<Integer>) qnrList);
                
                intent.putExtra(ANSWERED, answeredSerial);

                startActivity(intent);

                break;
            case R.id.share_button:
            	// If Google Plus is installed then open share dialog
            	if (packageExists("com.google.android.apps.plus")) {
            		
            		// Build intent to share results
            		Intent shareIntent = ShareCompat.IntentBuilder.from(this)
            		        .setText(String.format(getString(R.string.score_post), noCorrect, qnrList.size(), percentage))
            		        .setSubject("LPI Trainer")
            		        .setType("text/plain")
            		        .getIntent()
            		        .setPackage("com.google.android.apps.plus");
            		
            		// The intent is bound to the Google Plus package, so only that app handles it;
            		// score_post is filled with the correct count, the total and the percentage,
            		// in that order.
            		startActivity(shareIntent);
                	
            	// Otherwise, prompt to offer to take user to Google Plus download location
            	} else {
            		showGPlusAlert(R.string.g_plus_not_installed);
            	}
                break;
            default:
                break;

        }
    }
    
    /**
     * @param targetPackage full name of package to get install status of.
     * @return whether or not package is installed.
     */
    public boolean packageExists(String targetPackage){
        // Scans every installed application and matches the package name exactly; the 0 flag asks
        // for no extra metadata.
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }
    
    private void showGPlusAlert(int message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
			           try {
							// Tries the store app's market scheme first; if no activity handles
							// it, ActivityNotFoundException falls back to the same page on the
							// web. NO_HISTORY keeps the store page off the back stack once the
							// user leaves it.
							Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.plus"));
							intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							startActivity(intent2);
		     			} catch (ActivityNotFoundException e) {
		     				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus"));
		     				intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		     				startActivity(intent2);
		     			}
    	           }
    	       })
    	       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int which) {
    	                    // gPlusAlert is assigned before show, so it is set by the time this
    	                    // button can be pressed.
    	                    gPlusAlert.dismiss();
    	           }
    	       });
    	gPlusAlert = builder.create();
    	gPlusAlert.show();
    }

    /**
     * On resume set up ad banner
     * Finish the activity if no results were computed
     */
    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        
        // Resume AdView if Play Services available
        statusPlayServices = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());
        
        // The status is stored so onPause and onDestroy use the same result as onResume.
        if (statusPlayServices == ConnectionResult.SUCCESS && mAdView != null) {
            mAdView.resume();
        }
        
        // cursor stays null only if no question was scored, for example an empty question list,
        // and the activity then closes.
        if (cursor == null) {
        	finish();
        }
    }

    @Override
    protected void onPause() {
    	// Pause AdView if Play Services available
    	if (statusPlayServices == ConnectionResult.SUCCESS) {
    		// onResume always runs before onPause, so statusPlayServices already holds the check
    		// made there.
    		mAdView.pause();
    	}
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
      // Destroy AdView
      if (statusPlayServices == ConnectionResult.SUCCESS) {
        mAdView.destroy();
      }

      super.onDestroy();
    }
}
