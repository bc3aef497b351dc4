/*
 * Inserts three scores into leaderboard_scores on the schema YGDatabaseHelper creates. It then
 * reads them back with the type written quoted and unquoted, expecting both forms to match and to
 * sort by numeric score.
 */
package com.telsatia.lib.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YGDatabaseHelperTest {

	/**
	 * The leaderboard screen selects a type quoted and the game unquoted, and both rank by
	 * "score DESC", which must be numeric (10 above 9).
	 */
	@Test
	public void leaderboardRowsMatchTypeQuotedOrNotAndRankNumerically() {
		YGDatabaseHelper helper = new YGDatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// As text, descending order would give 9, 100, 10. As numbers it gives 100, 10, 9, so a
		// first row of 100 and a last row of 9 hold only when scores are compared numerically.
		long[] scores = { 9, 10, 100 };
		for (long score : scores) {
			ContentValues values = new ContentValues();
			values.put("leaderboard_type", 116);
			values.put("score", score);
			db.insert("leaderboard_scores", null, values);
		}

		Cursor quoted = db.query("leaderboard_scores", null, "leaderboard_type='116'", null, null, null, "score DESC");
		Cursor unquoted = db.query("leaderboard_scores", null, "leaderboard_type=116", null, null, null, "score DESC");
		// The row count is checked on the unquoted cursor, and the quoted cursor is checked
		// through its first and last rows.
		assertEquals(3, unquoted.getCount());
		quoted.moveToFirst();
		assertEquals(100, quoted.getLong(quoted.getColumnIndex("score")));
		quoted.moveToLast();
		assertEquals(9, quoted.getLong(quoted.getColumnIndex("score")));
		quoted.close();
		unquoted.close();
		helper.close();
	}
}
