/*
 * Exercises the invite screen against a ContentProvider registered under the Contacts authority,
 * whose in-memory SQLite tables hold four contacts with their phone numbers and emails. The first
 * test opens the screen the way the game does, through showInvite. It switches between the email
 * and SMS lists, checks two contacts and sends, then checks the SMS chooser, the OK result and the
 * app_log row the send writes. The second opens the screen directly and checks that switching
 * lists leaves no closed cursor among those the activity manages.
 */
package com.telsatia.lib.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import air.com.adobe.appentry.AppEntry;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.telsatia.lib.R;
import com.telsatia.sushiswipe.start.ProgramLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The invite screen as the game opens it with showInvite, on the device's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class YGInviteActivityTest {

	/**
	 * The device's contacts: tables of the Contacts provider's columns, queried as they are asked.
	 */
	public static class Contacts extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// Built in onCreate of each provider instance, so every test that registers the
			// provider starts from these same rows.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, in_visible_group INTEGER, has_phone_number INTEGER)");
			mDb.execSQL("CREATE TABLE phones (contact_id INTEGER, data1 TEXT, data2 INTEGER)");
			mDb.execSQL("CREATE TABLE emails (contact_id INTEGER, data1 TEXT)");
			// The expected lists follow from these rows: emails exist only for contacts 1 and 3,
			// and the SMS list holds 1 and 2 but not 3, which has no phone row, nor 4, whose only
			// number has type 4, a work fax in the Phone type constants.
			mDb.execSQL("INSERT INTO contacts VALUES (1, 'Aiko', 1, 1), (2, 'Ben', 1, 1), (3, 'Chloe', 1, 0), (4, 'Fax Only', 1, 1)");
			mDb.execSQL("INSERT INTO phones VALUES (1, '555-0101', 2), (2, '555-0102', 1), (4, '555-0199', 4)");
			mDb.execSQL("INSERT INTO emails VALUES (1, 'aiko@example.com'), (3, 'chloe@example.com')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The table is the URI's last path segment, so the Contacts URI reads contacts and the
			// Phone and Email content URIs read phones and emails; projection, selection,
			// arguments and sort order pass through unchanged, with no grouping.
			return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Joins each laid-out row's name and subdata with a space, such as a name followed by its
	 * number; only rows that exist as child views count, not every adapter item.
	 */
	private static String[] rows(ListView list) {
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView)list.getChildAt(i).findViewById(R.id.tv_display_name)).getText() + " "
					+ ((TextView)list.getChildAt(i).findViewById(R.id.tv_display_subdata)).getText();
		}
		return rows;
	}

	@Test
	public void playerInvitesCheckedContactsBySms() throws Exception {
		// Registered before the screen is created so its first query reaches these tables.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		ProgramLauncher launcher = new ProgramLauncher(null);
		launcher.startServer();
		launcher.launch();
		FREContext context = ((AppEntry)launcher.game).getExtensionContext();
		context.getFunctions().get("showInvite").call(context, new FREObject[] { FREArray.newArray(0) });
		ShadowActivity.IntentForResult started = shadowOf(launcher.game).getNextStartedActivityForResult();
		assertEquals(105, started.requestCode);
		YGInviteActivity invite = Robolectric.buildActivity(YGInviteActivity.class, started.intent).setup().get();
		ListView list = (ListView)invite.findViewById(R.id.lv_contact_list);

		invite.findViewById(R.id.btn_choice_email).performClick();
		// Idling lets the list rebind to the new cursor before its rows are read.
		ProgramLauncher.idle();
		assertArrayEquals(new String[] { "Aiko aiko@example.com", "Chloe chloe@example.com" }, rows(list));
		invite.findViewById(R.id.btn_choice_sms).performClick();
		ProgramLauncher.idle();
		assertArrayEquals(new String[] { "Aiko 555-0101", "Ben 555-0102" }, rows(list));

		((CheckBox)list.getChildAt(0).findViewById(R.id.btn_add_check)).performClick();
		((CheckBox)list.getChildAt(1).findViewById(R.id.btn_add_check)).performClick();
		// The first two rows are contacts 1 and 2, so both of their numbers go into one intent.
		invite.findViewById(R.id.btn_send).performClick();
		Intent chooser = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Recipients follow the smsto: scheme, joined with semicolons in list order.
		assertEquals("smsto:555-0101;555-0102", sms.getDataString());
		assertEquals(invite.getString(R.string.invite_sms_message), sms.getStringExtra("sms_body"));
		assertTrue(invite.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());

		final SQLiteDatabase db = ((YGApplication)invite.getApplication()).getReadableDatabase();
		// The log row is polled for because it may be written after the click returns; its value 2
		// matches the two checked contacts, and the cursor is closed on every poll.
		assertTrue(ProgramLauncher.waitFor(() -> {
			Cursor logs = db.rawQuery("SELECT value FROM app_log WHERE tag = 'invite.sms'", null);
			try {
				return logs.moveToFirst() && logs.getString(0).equals("2");
			} finally {
				logs.close();
			}
		}));
	}

	@Test
	public void inviteScreenLeavesNoClosedCursorForAndroidToRequeryOnRestart() throws Exception {
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Opened directly with an explicit intent, without launching the game.
		YGInviteActivity invite = Robolectric.buildActivity(YGInviteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YGInviteActivity.class)).setup().get();
		invite.findViewById(R.id.btn_choice_email).performClick();
		// An activity requeries the cursors it manages when it restarts; a closed one throws.
		assertTrue(shadowOf(invite).getManagedCursors().stream().noneMatch(Cursor::isClosed));
	}
}
