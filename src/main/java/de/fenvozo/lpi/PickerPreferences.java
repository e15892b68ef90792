/*
 * Reads how many questions a quiz uses from the app's default shared preferences, giving 10 when
 * none is stored.
 */
package de.fenvozo.lpi;

import android.content.Context;
import android.preference.PreferenceManager;

public class PickerPreferences {

	public static int getNumberOfQuestions(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getInt(NUMBER_OF_QUESTIONS, DEFAULT_NUMBER_OF_QUESTIONS);
	}

	private final static String NUMBER_OF_QUESTIONS = "number_of_questions";
	private final static int DEFAULT_NUMBER_OF_QUESTIONS = 10;
}
