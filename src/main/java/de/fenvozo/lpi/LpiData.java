/*
 * Keeps one app-wide SQLite helper for the quiz database. On first open, it builds the schema and
 * data by running each statement of a raw SQL resource in order.
 */
package de.fenvozo.lpi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Scanner;

public class LpiData extends SQLiteOpenHelper {

	private static LpiData instance;
	private final Context context;

	public static synchronized LpiData getInstance(Context context) {
		if (instance == null)
			instance = new LpiData(context.getApplicationContext());
		return instance;
	}

	private LpiData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// schema and question bank ship as res/raw/lpi.sql, statements ending with ";" at a line's end
		Scanner sql = new Scanner(context.getResources().openRawResource(R.raw.lpi), "UTF-8");
		// Splits at a semicolon followed by optional whitespace and a newline, so a semicolon in
		// the middle of a line stays in its statement.
		sql.useDelimiter(";\\s*\n");
		while (sql.hasNext())
			db.execSQL(sql.next());
		sql.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private final static String DATABASE_NAME = "lpi.db";
	private final static int DATABASE_VERSION = 1;
}
