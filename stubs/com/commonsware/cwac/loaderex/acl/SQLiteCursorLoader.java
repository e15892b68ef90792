/*
 * Replacement for cwac-loaderex's SQLiteCursorLoader, which no registry serves: a support-v4
 * AsyncTaskLoader that runs one SQL query with its arguments on the helper's readable database.
 */
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper db;
	private final String rawQuery;
	private final String[] args;
	private Cursor lastCursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = db.getReadableDatabase().rawQuery(rawQuery, args);
		cursor.getCount();	// runs the query here, off the main thread
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted())
			super.deliverResult(cursor);
		if (oldCursor != null && oldCursor != cursor)
			oldCursor.close();
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null)
			deliverResult(lastCursor);
		else
			forceLoad();
	}

	@Override
	protected void onReset() {
		cancelLoad();
		if (lastCursor != null)
			lastCursor.close();
		lastCursor = null;
	}
}
