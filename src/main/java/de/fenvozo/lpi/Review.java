/*
 * Shows a list that reviews a finished quiz. For each question number in the intent, it looks up
 * the question and its answers, and marks which answers the user checked and which are correct.
 */
package de.fenvozo.lpi;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class Review extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		List<Integer> qnrList = getIntent().getIntegerArrayListExtra(Results.QNR_LIST);
		boolean[] answered = getIntent().getBooleanArrayExtra(Results.ANSWERED);
		SQLiteDatabase db = LpiData.getInstance(this).getReadableDatabase();

		// one item a question: its text, then each answer with the user's check and whether it is correct
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < qnrList.size(); i++) {
			Cursor qCursor = db.query("questions", new String[] {"_id", "question"},
				"qnr = " + Integer.toString(qnrList.get(i)), null, null, null, "_id");
			// Only the first row, the one with the lowest _id, is used for each qnr.
			qCursor.moveToNext();
			String item = "Question " + Integer.toString(i + 1) + ".\n" + qCursor.getString(1);
			Cursor aCursor = db.query("mcanswers", new String[] {"answer", "correct"},
				"qid = " + Integer.toString(qCursor.getInt(0)), null, null, null, "_id");
			// answered keeps MAX_ANSWERS slots per question in one flat array, so answer j of
			// question i is at i * 9 + j. For question 2 (i = 1), answer 3 (j = 2) is index 11.
			for (int j = 0; aCursor.moveToNext(); j++)
				item += "\n" + (answered[i * MAX_ANSWERS + j] ? "[x] " : "[ ] ") + aCursor.getString(0)
					+ (aCursor.getInt(1) != 0 ? "  (correct)" : "");
			aCursor.close();
			qCursor.close();
			items.add(item);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	private final static int MAX_ANSWERS = 9;
}
